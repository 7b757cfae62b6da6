/*
 * PLACEHOLDER ART AND SOUNDS. The game's real art and music are not part of this project.
 * This generator, run by the build, writes blank stand-ins in the byte formats RenderCanvas reads
 * (../shared/spec/art.md): every sprite is a flat box of one palette colour, every background one
 * flat colour, every palette a pair of plain colours and every sound half a second of silence.
 *
 * Usage: java src/build/ArtGen.java <output folder>
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

public class ArtGen {
    /**
     * The eight-byte PNG file signature written as signed Java bytes; -119 is 0x89.
     */
    static final byte[] SIGNATURE = { -119, 80, 78, 71, 13, 10, 26, 10 };

    // Palette blobs 1..30 of /p: colour 0 (background, or transparent in sprites) and colour 1 (the box)
    static final int[][] PALETTES = {
        { 0xd8c8a0, 0x805838 },  // 1 rooms and their objects
        { 0x283c78, 0xffffff },  // 2 menu backgrounds
        { 0x404040, 0xc8c8c8 },  // 3 footers and bar
        { 0x000000, 0xe6e6e6 },  // 4 small text
        { 0x000000, 0xffdc00 },  // 5 small text, highlighted
        { 0x000000, 0x787878 },  // 6 small text, disabled
        { 0x000000, 0xff9600 },  // 7 small text, selected item
        { 0x000000, 0xe6e6e6 },  // 8 large text
        { 0x000000, 0xffdc00 },  // 9 large text, highlighted
        { 0x000000, 0x787878 },  // 10 large text, disabled
        { 0x000000, 0x64648c },  // 11 large text, disabled
        { 0x000000, 0xff9600 },  // 12 large text, selected item
        { 0x000000, 0x00c800 },  // 13 phone
        { 0x000000, 0xffffff },  // 14 arrows and cursor
        { 0x000000, 0xdc0000 },  // 15 rejected
        { 0x000000, 0x00dc00 },  // 16 accepted
        { 0x000000, 0x0000dc },  // 17 other result
        { 0x000000, 0x00a0a0 },  // 18 friend
        { 0x000000, 0xff00ff },  // 19 partner
        { 0x000000, 0xa000a0 },  // 20 best friend
        { 0x000000, 0xff6464 },  // 21 steady
        { 0x000000, 0x32c832 },  // 22 need meter
        { 0x000000, 0x32a0ff },  // 23 skill bar
        { 0x000000, 0xffff00 },  // 24 badge
        { 0x000000, 0xc03030 },  // 25..30 friends 0..5
        { 0x000000, 0x30c030 },
        { 0x000000, 0x3030c0 },
        { 0x000000, 0xc0c030 },
        { 0x000000, 0xc030c0 },
        { 0x000000, 0x30c0c0 },
    };

    static File out;

    /**
     * args[0] is the output folder, and every file is written straight into it by name.
     */
    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        out.mkdirs();

        // The splash is a plain PNG written by ImageIO, unlike the hand-built records below.
        BufferedImage splash = new BufferedImage(176, 204, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 204; y++)
            for (int x = 0; x < 176; x++)
                splash.setRGB(x, y, 0x283c78);
        ImageIO.write(splash, "png", new File(out, "ea.png"));

        ByteArrayOutputStream p = new ByteArrayOutputStream();
        // Each palette is a PLTE chunk of 6 data bytes, which is 18 bytes with its framing. So /p
        // is 30 × 18 = 540 bytes and blob n starts at (n - 1) × 18.
        for (int i = 0; i < PALETTES.length; i++)
            p.write(palette(PALETTES[i], 2));
        write("p", p.toByteArray());

        ByteArrayOutputStream q = new ByteArrayOutputStream();
        // 24 palettes of 16 entries each: entry 0 black, entry 1 one of two colours, and the rest
        // left black by palette().
        for (int i = 0; i < 24; i++)
            q.write(palette(new int[] { 0, i < 12 ? 0x2050d0 : 0xd05080 }, 16));
        write("q", q.toByteArray());

        ByteArrayOutputStream g = new ByteArrayOutputStream();
        // A sprite's index is its position in /g, so this order and these counts must not change.
        // There are 368 sprites in all.
        for (int i = 0; i < 161; i++)
            g.write(sprite(1, 4, 9, 0, 0));        // small font
        for (int i = 0; i < 161; i++)
            g.write(sprite(1, 6, 11, 0, 0));       // large font
        for (int i = 0; i < 3; i++)
            g.write(sprite(1, 8 + i, 10, 4, 5));   // phone, ringing
        g.write(sprite(1, 8, 6, 4, 6));            // up arrow, room cursor
        g.write(sprite(1, 8, 6, 4, 0));            // down arrow
        for (int i = 0; i < 3; i++)
            g.write(sprite(1, 12, 12, 6, 12));     // call results
        for (int i = 0; i < 4; i++)
            g.write(sprite(1, 8, 8, 4, 4));        // relation icons
        for (int i = 0; i < 16; i++)
            g.write(sprite(1, 1 + i, 6, 0, 0));    // need meter, growing
        // Widths run 6, 12, 18, 24, 30.
        for (int i = 0; i < 5; i++)
            g.write(sprite(1, 6 * (i + 1), 6, 0, 4)); // skill bar, growing, above the footer's bottom
        g.write(sprite(1, 6, 6, 0, 0));            // badge
        for (int i = 0; i < 12; i++)
            g.write(sprite(1, 24, 56, 12, 56));    // friends, two poses each
        write("g", g.toByteArray());

        ByteArrayOutputStream sim = new ByteArrayOutputStream();
        // 46 four-bit sprites; /m and /w get identical bytes.
        for (int i = 0; i < 46; i++)
            sim.write(sprite(4, 20, 50, 10, 50));
        write("m", sim.toByteArray());
        write("w", sim.toByteArray());

        ByteArrayOutputStream u = new ByteArrayOutputStream();
        u.write(image(30));
        u.write(image(30));
        u.write(image(12));
        write("u", u.toByteArray());

        for (int i = 0; i <= 16; i++) {
            ByteArrayOutputStream bg = new ByteArrayOutputStream();
            bg.write(image(204));
            // The number of 16x16 sprites after background i is hex digit i of the constant,
            // counted from the low end. For i = 16 the shift is 64, which Java reduces modulo 64
            // for a long, so background "10" gets the same count as background "0".
            for (int j = 0; j < (int) (21111624L >> (i << 2) & 15L); j++)
                bg.write(sprite(1, 16, 16, 8, 16));
            write(Integer.toHexString(i), bg.toByteArray());
        }

        // Names run from "0.mid" to "2a.mid"; ids 16..20 ("10.mid" to "14.mid") get no file.
        for (int i = 0; i <= 42; i++)
            if (i < 16 || i > 20)
                write(Integer.toHexString(i) + ".mid", midi());
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream file = new FileOutputStream(new File(out, name));
        file.write(data);
        file.close();
    }

    static int crc(byte[] data, int offset, int length) {
        CRC32 crc = new CRC32();
        crc.update(data, offset, length);
        // CRC32 gives an unsigned value in a long. The cast keeps its low 32 bits, which writeInt
        // writes unchanged.
        return (int) crc.getValue();
    }

    // A whole PNG chunk: length, type, data, CRC
    static byte[] chunk(String type, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        stream.writeInt(data.length);
        stream.writeBytes(type);
        stream.write(data);
        byte[] body = bytes.toByteArray();
        // The CRC covers type and data but not the length field, hence offset 4. body is taken
        // before the CRC is appended.
        stream.writeInt(crc(body, 4, body.length - 4));
        return bytes.toByteArray();
    }

    /**
     * Entries past colours.length stay 0, which is black. colours must not be longer than entries
     * or the index runs past rgb.
     */
    static byte[] palette(int[] colours, int entries) throws IOException {
        byte[] rgb = new byte[3 * entries];
        for (int i = 0; i < colours.length; i++) {
            rgb[3 * i] = (byte) (colours[i] >> 16);
            rgb[3 * i + 1] = (byte) (colours[i] >> 8);
            rgb[3 * i + 2] = (byte) colours[i];
        }
        return chunk("PLTE", rgb);
    }

    static byte[] ihdr(int width, int height, int depth) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        stream.writeInt(width);
        stream.writeInt(height);
        // Colour type 3 (indexed), then compression, filter and interlace 0. With width and height
        // this makes 13 data bytes, 25 as a chunk.
        stream.write(new byte[] { (byte) depth, 3, 0, 0, 0 });
        return chunk("IHDR", bytes.toByteArray());
    }

    // Scanlines with filter 0 and every pixel set to palette index 'colour'
    static byte[] scanlines(int width, int height, int depth, int colour) {
        // Rows are padded to whole bytes, each led by filter byte 0. Example: width 6 at depth 1
        // gives rowBytes 1 and 2 bytes a row.
        int rowBytes = (width * depth + 7) / 8;
        byte[] rows = new byte[(rowBytes + 1) * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int bit = x * depth;
                // Pixels pack from the high bit: at depth 4, x = 0 shifts by 4 and x = 1 by 0.
                // colour must fit in depth bits; colour 0 leaves the buffer all zero.
                rows[y * (rowBytes + 1) + 1 + bit / 8] |= colour << (8 - depth - bit % 8);
            }
        return rows;
    }

    // A zlib stream of one stored block, then its Adler-32: "78 xx 01 LEN NLEN data adler"
    static byte[] stored(byte[] data, int second) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        // 0x78 and the second byte must form a 16-bit value divisible by 31, as 0x7801 and 0x78da
        // do. Byte 1 marks a final stored block. LEN is little-endian and NLEN is its complement,
        // so data must stay within 65535 bytes; a 176×204 image at depth 8 is 36108.
        stream.write(new byte[] { 0x78, (byte) second, 1, (byte) data.length, (byte) (data.length >> 8),
                (byte) ~data.length, (byte) (~data.length >> 8) });
        stream.write(data);
        Adler32 adler = new Adler32();
        adler.update(data);
        // Adler-32 of the uncompressed data, written big-endian.
        stream.writeInt((int) adler.getValue());
        return bytes.toByteArray();
    }

    // A sprite record: depth, width, height, anchor x, y, IHDR CRC, scanlines, Adler-32, IDAT CRC
    static byte[] sprite(int depth, int width, int height, int anchorX, int anchorY) throws IOException {
        byte[] header = ihdr(width, height, depth);
        // The record below drops the zlib header, so its IDAT CRC only matches when the header is
        // rebuilt with this 0xda byte.
        byte[] idat = chunk("IDAT", stored(scanlines(width, height, depth, 1), 0xda));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Each value is cut to one byte, so width, height and anchors must stay below 256.
        bytes.write(new byte[] { (byte) depth, (byte) width, (byte) height, (byte) anchorX, (byte) anchorY });
        // Only the IHDR CRC is kept; the rest of that chunk follows from depth, width and height.
        bytes.write(header, header.length - 4, 4);
        // Skips the IDAT length and type (8 bytes) and the 7 zlib header bytes. What remains is
        // the scanlines, the Adler-32 and the IDAT CRC.
        bytes.write(idat, 15, idat.length - 15);
        return bytes.toByteArray();
    }

    // A full-width image as readImage reads it: signature and IHDR, then one IDAT chunk
    static byte[] image(int height) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(SIGNATURE);
        // Depth 8 with every pixel at index 0; no PLTE or end chunk is written.
        bytes.write(ihdr(176, height, 8));
        bytes.write(chunk("IDAT", stored(scanlines(176, height, 8, 0), 0x01)));
        return bytes.toByteArray();
    }

    // Format 0, one track, 96 ticks a beat: a tempo, then the end of the track after 96 ticks
    static byte[] midi() {
        // FF 51 03 07 A1 20 sets 500000 µs a beat, and end-of-track comes at delta 96, one beat
        // later, so the track lasts 0.5 s. The track length 11 counts those bytes; -1 is 0xFF and
        // -95 is 0xA1.
        return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 11, 0, -1, 0x51, 3, 7, -95, 32, 96, -1, 0x2f, 0 };
    }
}
