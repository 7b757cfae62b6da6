/*
 * Draws a three-layer game screen into off-screen images and copies only the changed regions to
 * the display. It also loads resources, plays MIDI music and records key presses. The scene, bar
 * and footer layers each have an off-screen image, a background and a dirty rectangle that
 * markDirty grows; paint repaints each dirty region through paintLayer, copies it to the display
 * and then clears every rectangle. Sprites and text are kept in linked draw lists that paintLayer
 * walks on each repaint, and sprite images are built on demand as PNG bytes from stored pixel data
 * plus palette blobs, then cached per sheet. initBuffers must run before any loading or drawing,
 * and palettes and glyph sprites must be loaded before images or text are made.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class RenderCanvas extends Canvas {
    public static int screenHeight = 204;
    public static int barHeight = 12;
    public static int footerHeight = 30;
    private static int screenWidth = 176;
    /**
     * Per-layer heights indexed by layer: 0 is the scene, 1 the bar and 2 the footer. The array
     * copies the field values once when the class initializes, so later changes to screenHeight,
     * barHeight or footerHeight are not seen here.
     */
    private static int[] layerHeights = {screenHeight, barHeight, footerHeight};

    /**
     * Horizontal advance for a space and the gap after each glyph; the first pair applies to font
     * style 0 and the alt pair to any other style, in both drawText and measureText.
     */
    public static int spaceWidth = 6;
    public static int charSpacing = 1;
    public static int altSpaceWidth = 4;
    public static int altCharSpacing = 1;

    /**
     * Percentage from 0 to 100, drawn as the green bar under the splash while gameState is below
     * 1.
     */
    public int progress = 0;

    /**
     * Decide which layers paint copies to the display; topVisible also shortens the scene area to
     * make room for the footer layer.
     */
    public boolean topVisible;
    public boolean bottomVisible;

    /**
     * Per-layer dirty region as {left, top, right, bottom}, with right and bottom exclusive, or
     * null when the layer needs no repaint; paint replaces the whole array after each pass.
     */
    private int[][] dirtyRects;

    private SimsApp app;

    public Image splash;

    /**
     * Off-screen images, one per layer, that paintLayer redraws and paint copies to the display.
     */
    private Image[] layers;

    private Image[] backgrounds;
    private Image[] overlays;

    /**
     * Indexed by sprite set (sheet): imageData holds each sprite's stored pixel bytes, spriteInfo
     * its 9-byte header and imageCache the built images keyed by palette and sprite. Set 0 holds
     * the main sprites and glyphs, set 1 the world sprites and set 2 the current background's
     * sprites.
     */
    private byte[][][] imageData;
    private byte[][][] spriteInfo;
    private Hashtable[] imageCache;

    /**
     * Length-prefixed byte blobs used as palettes: blob 0 comes from the avatar file and blobs 1
     * to 30 from the frame file.
     */
    private byte[][] blobs;

    /**
     * One byte per input slot; keyPressed sets bit 1, and shiftFlags moves it down to bit 0, where
     * hasFlag reads it.
     */
    private byte[] keyStates;

    private byte[][] strings;

    /**
     * Heads of the linked draw lists: drawLists holds sprites per layer in ascending sort-key
     * order, itemLists holds text for layers 0 and 1, and altItemLists takes the place of
     * itemLists while gameState is 18.
     */
    private DrawItem[] drawLists;
    private DrawItem[] itemLists;
    private DrawItem[] altItemLists;

    /**
     * playing gates the pause handling in showNotify and hideNotify; looping records whether the
     * current track was started as a loop that playMidi must not interrupt.
     */
    public boolean playing;
    private Player player;
    private boolean looping;

    /**
     * A press stores 2. The next shiftFlags turns it into 1, so hasFlag returns true, and the
     * shift after that clears it, so a press is reported for one shift period unless the key is
     * pressed again.
     */
    public boolean hasFlag(int key) { return (keyStates[key] & 1) != 0; }
    public void shiftFlags() {
        for (int i = 0; i < keyStates.length; i++)
            keyStates[i] >>= 1;
    }

    /**
     * variant picks the palette blob, 1 or 2, for the scene background; topShifted is true when
     * the bar keeps its own background instead of showing the bottom strip of the scene
     * background.
     */
    private int variant;
    private boolean topShifted;

    /**
     * While this is true, paint returns without drawing anything; loadBackground sets it for
     * screens below 7.
     */
    public static boolean blanked = false;

    public RenderCanvas(SimsApp app) {
        playing = false;
        setFullScreenMode(true);
        this.app = app;
        // A missing splash image only prints a message and leaves splash null.
        try {
            splash = Image.createImage("/ea.png");
        } catch (IOException e) {
            System.out.println("Error loading ea.png");
        }
    }

    /**
     * Fixed byte templates that getSpriteImage and readImage join with palette blobs and pixel
     * data to form PNG streams in memory.
     */
    private static final byte[] pngHeader = { 
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0,
        0, 0, 0, 0, 8, 3, 0, 0, 0, 0, 0, 0, 0 };
    private static final byte[] pngDataHeader = { 0, 0, 0, 0, 73, 68, 65, 84, 120, -38, 1 };
    /**
     * Shared scratch buffer for getSpriteImage; its contents stay valid only until the next cache
     * miss, and each assembled sprite must fit within its 7500 bytes.
     */
    private static byte[] pngBuffer = new byte[7500];
    private static final byte[] pngTransparency = { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102 };
    private static final byte[] pngTrailer = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

    /**
     * Allocates every array the other methods index into, so it has to run before any loading,
     * drawing or key handling; it also hides both the top and bottom layers.
     */
    public void initBuffers() {
        keyStates = new byte[16];
        layers = new Image[3];
        for (int i = 0; i < 3; i++)
            layers[i] = Image.createImage(screenWidth, layerHeights[i]);
        dirtyRects = new int[3][];
        backgrounds = new Image[3];
        imageData = new byte[5][][];
        spriteInfo = new byte[5][][];
        imageCache = new Hashtable[5];
        for (int i = 0; i < 5; i++)
            imageCache[i] = new Hashtable();
        blobs = new byte[31][];
        drawLists = new DrawItem[3];
        itemLists = new DrawItem[2];
        altItemLists = new DrawItem[2];
        topVisible = false;
        bottomVisible = false;
    }

    public void showNotify() {
        // Pauses or resumes the game on a visibility change only while playing, and not while a
        // looping track is started; hideNotify uses the same test.
        if (playing && (player == null || !looping || player.getState() != Player.STARTED))
            app.setPaused(false);
    }

    public void hideNotify() {
        if (playing && (player == null || !looping || player.getState() != Player.STARTED))
            app.setPaused(true);
    }

    /**
     * Starts a MIDI track unless a looping track is already running, in which case the call does
     * nothing.
     */
    public synchronized void playMidi(int track, int loops, boolean loop) {
        if (player == null || !looping || player.getState() != Player.STARTED) {
            stopPlayer();
            // A count of 0 becomes -1, which MMAPI setLoopCount treats as looping indefinitely.
            if (loops == 0)
                loops = -1;
            try {
                // The resource name is the track number in lowercase hexadecimal, so track 26
                // loads 1a.mid.
                player = Manager.createPlayer(getClass().getResourceAsStream(Integer.toHexString(track) + ".mid"), "audio/midi");
                player.realize();
                player.setLoopCount(loops);
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // looping is recorded even when creating or starting the player failed.
            looping = loop;
        }
    }

    /**
     * The argument is ignored; any current player is closed.
     */
    public synchronized void stopMusic(int i) {
        stopPlayer();
    }

    public synchronized void stopPlayer() {
        if (player == null)
            return;
        player.close();
        player = null;
    }

    /**
     * Replaces a whole sprite set. Each entry is a 9-byte header followed by pixel bytes numbering
     * 8 plus (header[0] times header[1], rounded up to whole bytes, plus 1) times header[2]. For
     * header bytes 4, 10 and 6 that is (40 + 7) / 8 = 5, so 8 + 6 × 6 = 44 bytes.
     */
    private void readSprites(int set, int entries, DataInputStream data)
            throws IOException {
        // The old arrays are dropped and this set's cached images cleared before gc, so their
        // memory can be reclaimed before the new data is allocated; without the clear, cache keys
        // would still map to images built from the previous data.
        imageData[set] = null;
        imageData[set] = new byte[entries][];
        spriteInfo[set] = null;
        spriteInfo[set] = new byte[entries][];
        imageCache[set].clear();
        System.gc();
        for (int j = 0; j < entries; j++) {
            byte header[] = new byte[9];
            data.readFully(header);
            byte width = header[0];
            byte height = header[1];
            byte frames = header[2];
            int rowBytes = (height * width + 7) / 8;
            spriteInfo[set][j] = header;
            imageData[set][j] = new byte[8 + (rowBytes + 1) * frames];
            data.readFully(imageData[set][j]);
        }
    }

    /**
     * Read errors are swallowed, which can leave the set partly filled.
     */
    private void loadSprites(int set, int entries, String path) {
        DataInputStream stream;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream(path));
            readSprites(set, entries, stream);
            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Fills blobs[from] to blobs[to - 1] from consecutive records, each a 4-byte length followed
     * by length + 8 bytes. Each stored blob keeps the length as its first four bytes, big-endian,
     * ahead of the bytes read, so a blob is length + 12 bytes long.
     */
    public void loadBlobs(int from, int to, String path, int offset) {
        DataInputStream stream;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream(path));
            // The offset is divided by 33 and multiplied by 60 to give a byte count; loadWorldData
            // passes 33 times the avatar, so avatar 2 skips 120 bytes.
            stream.skip((offset / 33) * 60);
            for (int index = from; index < to; index++) {
                int length = stream.readInt();
                byte blob[] = new byte[length + 12];
                blob[0] = (byte) (length >> 24);
                blob[1] = (byte) (length >> 16);
                blob[2] = (byte) (length >> 8);
                blob[3] = (byte) length;
                stream.readFully(blob, 4, length + 8);
                blobs[index] = blob;
            }
            stream.close();
        } catch (IOException e) {
        }
    }

    public void loadMainSprites() {
        // In set 0, sprites 0 to 160 serve as glyphs for the alternate font style and sprites 161
        // to 321 as glyphs for font style 0.
        loadSprites(0, 368, "/g");
    }

    public void loadFrameBlobs() {
        // Blobs 1 to 30, including palettes 1 and 2 for the scene background and palette 3 for the
        // bar and footer.
        loadBlobs(1, 31, "/p", 0);
    }

    public void loadWorldData(int avatar) {
        // Avatars below 12 read world sprites from /m and all others from /w; blob 0 comes from
        // the avatar's record in /q.
        loadSprites(1, 46, avatar < 12 ? "/m" : "/w");
        loadBlobs(0, 1, "/q", 33 * avatar);
    }

    public void loadBackground(int screen) {
        // The current scene image and background are released before gc so the next background can
        // be allocated.
        layers[0] = null;
        backgrounds[0] = null;
        System.gc();
        // Screens below 8, as well as screens 9 and 16, use palette blob 1 and all others blob 2;
        // readImage below relies on this being set first.
        if (screen < 8 || screen == 9 || screen == 16)
            variant = 1;
        else
            variant = 2;
        // Below screen 7 the bar keeps its own background; otherwise paintLayer shows the bottom
        // strip of the scene background in the bar.
        if (screen < 7)
            topShifted = true;
        else
            topShifted = false;
        try {
            // The file name is the screen number in hex, so screen 10 opens /a; the file holds the
            // background image followed by its sprite set.
            DataInputStream stream = new DataInputStream(getClass()
                    .getResourceAsStream('/' + Integer.toHexString(screen)));
            backgrounds[0] = readImage(stream, 0);
            // The sprite count of each background is packed as a nibble
            readSprites(2, (int) (21111624L >> (screen << 2) & 15L), stream);
            stream.close();
        } catch (IOException e) {
        }
        // A new scene image is made and both the scene and the bar are marked fully dirty, since
        // the bar may show part of the new background.
        layers[0] = Image.createImage(screenWidth, layerHeights[0]);
        markDirty(0, 0, 0, screenWidth, layerHeights[0]);
        markDirty(1, 0, 0, screenWidth, layerHeights[1]);
        if (screen < 7)
            blanked = true;
    }

    /**
     * Builds a PNG by reading 33 bytes from the stream, inserting the palette blob, reading 23 +
     * 177 × (layer height) data bytes and appending the trailer. For the bar that is 23 + 177 × 12
     * = 2147 bytes read after the palette.
     */
    public Image readImage(DataInputStream stream, int layer)
            throws IOException {
        // Layer 0 uses the palette chosen by loadBackground; the bar and footer always use blob 3.
        byte palette[] = blobs[layer == 0 ? variant : 3];
        int dataLength = 23 + (screenWidth + 1) * layerHeights[layer];
        byte png[] = new byte[33 + palette.length + dataLength + pngTrailer.length];
        stream.readFully(png, 0, 33);
        System.arraycopy(palette, 0, png, 33, palette.length);
        stream.readFully(png, 33 + palette.length, dataLength);
        System.arraycopy(pngTrailer, 0, png, 33 + palette.length + dataLength,
                pngTrailer.length);
        System.gc();
        return Image.createImage(png, 0, 33 + palette.length + dataLength + pngTrailer.length);
    }

    /**
     * The /u stream holds two footer-height images followed by one bar-height image, read in that
     * order.
     */
    public void loadOverlays() {
        overlays = new Image[2];
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/u"));
            overlays[0] = readImage(stream, 2);
            overlays[1] = readImage(stream, 2);
            backgrounds[1] = readImage(stream, 1);
            stream.close();
        } catch (IOException e) {
        }
        // Starts with the first footer image and marks the bar for repaint with its new
        // background.
        setOverlayState(false);
        markDirty(1, 0, 0, screenWidth, layerHeights[1]);
    }

    /**
     * Chooses between the two footer backgrounds and marks the footer fully dirty.
     */
    public void setOverlayState(boolean flag) {
        backgrounds[2] = flag ? overlays[1] : overlays[0];
        markDirty(2, 0, 0, screenWidth, layerHeights[2]);
    }

    /**
     * The file starts with a 16-bit count followed by that many modified-UTF-8 strings; each is
     * kept as bytes in the platform default encoding and turned back into a string by getString.
     */
    public void loadStrings() {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/s"));
            strings = new byte[stream.readShort()][];
            for (int i = 0; i < strings.length; i++)
                strings[i] = stream.readUTF().getBytes();
            stream.close();
            return;
        } catch (IOException e) {
            // On a read error the strings read so far stay, and the remaining entries are null.
            return;
        }
    }

    public String getString(int i) {
        return new String(strings[i]);
    }

    /**
     * Redraws one region of one off-screen layer: the background first, then sprites in list
     * order, then text items, with each later draw covering earlier ones. Any exception is
     * swallowed, so a failed draw leaves the region partly painted.
     */
    public synchronized void paintLayer(int layer, int x, int y, int w, int h) {
        try {
            Graphics graphics = layers[layer].getGraphics();
            graphics.setClip(x, y, w, h);
            // When the bar lacks its own background, the scene background is drawn 192 pixels
            // higher so the bar shows its bottom 12 rows.
            if (layer == 1 && !topShifted) {
                int shift = screenHeight - barHeight;
                graphics.drawImage(backgrounds[0], 0, -shift, Graphics.TOP | Graphics.LEFT);
            } else if (backgrounds[layer] != null)
                graphics.drawImage(backgrounds[layer], 0, 0, Graphics.TOP | Graphics.LEFT);
            else {
                // Without a background the region is filled with a fixed solid color.
                graphics.setColor(20624);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            // In game state 18 sprites are skipped and text comes from the alternate lists.
            if (app.gameState != 18) {
                for (DrawItem item = drawLists[layer]; item != null; item = item.next)
                    drawSpriteImage(layer, x, y, w, h, item.x, item.y, item.sheetOrWidth, item.spriteOrSkip,
                            item.palette, item.flags);
            }
            if (layer < 2) {
                DrawItem item = itemLists[layer];
                if (app.gameState == 18)
                    item = altItemLists[layer];
                for (; item != null; item = item.next) {
                    // Flag bits 8, 16, 32 and 64 ask for a border on the left, right, top and
                    // bottom; the box starts one pixel below the text and is as tall as its lines.
                    if ((item.flags & 120) != 0)
                        drawFrameBox(layer, x, y, w, h, item.x, item.y + 1, item.sheetOrWidth,
                                item.lines * lineHeight(item.flags & 4), item.flags);
                    drawWrappedText(layer, x, y, w, h, item.x, item.y, item.text, item.palette,
                            item.sheetOrWidth, item.spriteOrSkip, item.lines, item.flags, true);
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Clips the rectangle to the layer, ignores it when nothing is left, and otherwise grows the
     * layer's dirty box to include it. For example, x = -5 with w = 20 becomes x = 0 with w = 15,
     * and a box {0, 0, 10, 10} merged with (5, 5, 10, 10) becomes {0, 0, 15, 15}.
     */
    public synchronized void markDirty(int layer, int x, int y, int w, int h) {
        if (x < 0) { w += x; x = 0; }
        if (x + w > screenWidth) { w = screenWidth - x; }
        if (w <= 0) return;
        if (y < 0) { h += y; y = 0; }
        if (y + h > layerHeights[layer]) { h = layerHeights[layer] - y; }
        if (h <= 0) return;
        if (dirtyRects[layer] == null) {
            dirtyRects[layer] = new int[] { x, y, x + w, y + h };
            return;
        }
        if (x < dirtyRects[layer][0]) dirtyRects[layer][0] = x;
        if (y < dirtyRects[layer][1]) dirtyRects[layer][1] = y;
        if (x + w > dirtyRects[layer][2]) dirtyRects[layer][2] = x + w;
        if (y + h > dirtyRects[layer][3]) dirtyRects[layer][3] = y + h;
    }

    /**
     * Draws nothing; it marks the sprite's area dirty, using header bytes 1 and 2 as width and
     * height and bytes 3 and 4 as the anchor offset. With flip 1 the anchor is measured from the
     * right edge, matching the mirrored drawing in drawSpriteImage.
     */
    private void drawSprite(int layer, int x, int y, int sheet, int sprite, int flip) {
        if (flip == 1) {
            byte header[] = spriteInfo[sheet][sprite];
            markDirty(layer, x - (header[1] - header[3]), y - header[4], header[1], header[2]);
            return;
        }
        if (flip == 1) {
            if (sheet == 1)
                sheet = 4;
            if (sheet == 0)
                sheet = 3;
        }
        byte header[] = spriteInfo[sheet][sprite];
        markDirty(layer, x - header[3], y - header[4], header[1], header[2]);
    }

    /**
     * Draws a 1-pixel black border on each side whose flag bit is set and fills the inside with
     * the background color. Each bordered side first grows outward by 2 pixels, so a 1-pixel band
     * of fill surrounds the content. For x = 10 and w = 100 with left and right set, the lines
     * land at columns 8 and 111 and the fill spans 9 to 110.
     */
    private void drawFrameBox(int layer, int clipX, int clipY, int clipW, int clipH,
            int x, int y, int w, int h, int flags) {
        boolean drawLeft = false;
        boolean drawRight = false;
        boolean drawTop = false;
        boolean drawBottom = false;
        if ((flags & 8) != 0) {
            drawLeft = true;
            x -= 2;
            w += 2;
        }
        if ((flags & 16) != 0) {
            drawRight = true;
            w += 2;
        }
        if ((flags & 32) != 0) {
            drawTop = true;
            y -= 2;
            h += 2;
        }
        if ((flags & 64) != 0) {
            drawBottom = true;
            h += 2;
        }
        Graphics graphics = layers[layer].getGraphics();
        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.setColor(0, 0, 0);
        if (drawLeft) {
            graphics.drawLine(x, y, x, y + h - 1);
            x++;
            w--;
        }
        if (drawRight) {
            graphics.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
            w--;
        }
        if (drawTop) {
            graphics.drawLine(x, y, x + w - 1, y);
            y++;
            h--;
        }
        if (drawBottom) {
            graphics.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
            h--;
        }
        // The same fixed color as the empty-background fill in paintLayer.
        graphics.setColor(20624);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Draws a sprite anchored at (x, y) by its header offsets and clipped to the repaint region;
     * with flip 1 it is drawn mirrored.
     */
    private void drawSpriteImage(int layer, int clipX, int clipY, int clipW, int clipH,
            int x, int y, int sheet, int sprite, int variant, int flip) {
        if (flip == 1) {
            Image image = getSpriteImage(sheet, sprite, variant);
            Graphics graphics = layers[layer].getGraphics();
            byte header[] = spriteInfo[sheet][sprite];
            int left = x - (header[1] - header[3]);
            // Mirror the sprite by drawing it one pixel column at a time
            for (int column = 0; column < header[1]; column++) {
                // The clip is reset on every pass because clipRect can only narrow it.
                graphics.setClip(clipX, clipY, clipW, clipH);
                graphics.clipRect(left + column, y - header[4], 1, clipH);
                // The image is placed at left - width + 1 + 2c and clipped to the single column
                // left + c, so screen column c shows source column width - 1 - c; with width 4,
                // column 0 shows source column 3.
                graphics.drawImage(image, (left - header[1]) + (1 + (column << 1)), y - header[4], Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        if (flip == 1) {
            if (sheet == 1)
                sheet = 4;
            if (sheet == 0)
                sheet = 3;
        }
        Image image = getSpriteImage(sheet, sprite, variant);
        Graphics graphics = layers[layer].getGraphics();
        graphics.setClip(clipX, clipY, clipW, clipH);
        // Header bytes 3 and 4 give the offset from the sprite's top-left corner to its anchor.
        graphics.drawImage(image, x - spriteInfo[sheet][sprite][3], y - spriteInfo[sheet][sprite][4], Graphics.TOP | Graphics.LEFT);
    }

    // Maps a character to its glyph index: printable ASCII at 0..94,
    // '\u00a1' at 95 and '\u00bf'..'\u00ff' from 96; -1 when there is no glyph.
    private int glyphIndex(char ch) {
        if (ch >= '!' && ch <= '~') return ch - '!';
        if (ch == '\u00a1') return 95;
        if (ch >= '\u00bf' && ch <= '\u00ff') return ch - '\u00bf' + 96;
        return -1;
    }

    /**
     * Draws one line of text glyph by glyph from sheet 0, and skips the whole line when it lies
     * outside the clip vertically. Spaces advance by the style's space width, and characters
     * without a glyph are skipped without moving x.
     */
    private void drawText(int layer, int clipX, int clipY, int clipW, int clipH,
            int x, int y, String text, int variant, int fontStyle) {
        if (y >= clipY + clipH || y + lineHeight(fontStyle) <= clipY)
            return;
        for (int i = 0; i < text.length(); i++) {
            char ch;
            if ((ch = text.charAt(i)) == ' ') {
                x += fontStyle == 0 ? spaceWidth : altSpaceWidth;
                continue;
            }
            int idx = glyphIndex(ch);
            if (idx < 0) continue;
            // Style 0 glyphs start at sprite 161 and other styles at 0; 'A' is glyph 32, so it is
            // sprite 193 in style 0.
            int spriteIdx = (fontStyle == 0 ? 161 : 0) + idx;
            drawSpriteImage(layer, clipX, clipY, clipW, clipH,
                    x, y, 0, spriteIdx, variant, 0);
            // Advances by the glyph's width from header byte 1 plus the style's spacing.
            x += spriteInfo[0][spriteIdx][1];
            x += fontStyle == 0 ? charSpacing : altCharSpacing;
        }
    }

    /**
     * Word-wraps the expanded text into lines no wider than width and draws them, or only counts
     * them when render is false. The first skip lines are laid out but not drawn, and at most
     * limit lines follow; the return value is the number of lines produced after the skipped ones.
     * Bits 0 and 1 of align set the horizontal alignment and bit 2 the font style.
     */
    private int drawWrappedText(int layer, int clipX, int clipY, int clipW, int clipH,
            int x, int y, String data[], int variant, int width,
            int skip, int limit, int align, boolean render) {
        // When rendering and the box of limit lines misses the clip, nothing is laid out and 0 is
        // returned.
        if (render) {
            if (x >= clipX + clipW || y >= clipY + clipH
                    || x + width <= clipX
                    || y + limit * lineHeight(align & 4) <= clipY)
                return 0;
        }
        // lineIdx starts at -skip, so skipped lines get negative indices, are not drawn, and the
        // first shown line lands at y; remaining counts skip plus limit lines before layout stops.
        int lineIdx = -skip;
        int remaining = limit + skip;
        int alignX = align & 3;
        int fontStyle = align & 4;
        // Spaces before ! ? ; : become underscores first, so the split on spaces below keeps that
        // punctuation with the word before it.
        String s = unescapeText(expandTemplate(data), true);
        String word = "";
        int j;
        for (int i = 0; i < s.length(); i = j + 1) {
            // Tokens are split at single spaces; an empty token, from two spaces in a row, stands
            // for a literal space.
            if ((j = s.indexOf(' ', i)) < 0)
                j = s.length();
            String token = s.substring(i, j);
            if (j == i)
                token = " ";
            // A line ends when adding the token would make it wider than width, but never while
            // the line is still empty, so an over-wide word gets a line of its own; a token
            // starting with a newline also ends the line.
            if (word.length() > 0
                    && measureText(word + token, fontStyle) > width
                    || token.charAt(0) == '\n') {
                if (render && lineIdx >= 0) {
                    String segment = unescapeText(word, false);
                    // Alignment uses the width without the trailing space: alignX 0 keeps x, 1
                    // centres with (width - w) / 2 and 2 right-aligns with width - w. For width
                    // 100 and a 60-pixel line, centring adds 20.
                    int hidden = measureText(
                            word.substring(0, word.length() - 1),
                            fontStyle);
                    drawText(layer, clipX, clipY, clipW, clipH,
                            x + ((width - hidden) * alignX >> 1),
                            y + lineIdx * lineHeight(fontStyle),
                            segment, variant, fontStyle);
                }
                lineIdx++;
                if (--remaining == 0)
                    return lineIdx;
                // The newline is dropped and the rest of the token starts the next line; every
                // word is stored with one space after it.
                if (!token.equals("") && token.charAt(0) == '\n')
                    token = token.substring(1);
                word = token.equals(" ") ? token : token + " ";
            } else if (token.equals(" ")) {
                word += token;
            } else {
                word += token + " ";
            }
        }
        // Whatever remains after the last token becomes the final line.
        if (word.length() > 0) {
            if (render && lineIdx >= 0) {
                String segment = unescapeText(word, false);
                int hidden = measureText(
                        word.substring(0, word.length() - 1),
                        fontStyle);
                drawText(layer, clipX, clipY, clipW, clipH,
                        x + ((width - hidden) * alignX >> 1),
                        y + lineIdx * lineHeight(fontStyle),
                        segment, variant, fontStyle);
            }
            lineIdx++;
        }
        return lineIdx;
    }

    /**
     * Copies data[0], replacing each ~ and the single digit after it with data[1 + digit]; for
     * example, '~0 x ~1' with data[1] = 'a' and data[2] = 'b' gives 'a x b'.
     */
    private String expandTemplate(String data[]) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data[0].length();) {
            char c;
            if ((c = data[0].charAt(i++)) == '~')
                sb.append(data[1 + (data[0].charAt(i++) - 48)]);
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * With hide true, a space followed by one of ! ? ; : becomes an underscore; with hide false,
     * such an underscore becomes a space again, so 'Go !' becomes 'Go_!' and back. Other
     * occurrences, and a separator at the very end, are left as they are.
     */
    private static String unescapeText(String s, boolean hide) {
        int from = hide ? ' ' : '_';
        int to = hide ? '_' : ' ';
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length();) {
            int j;
            if ((j = s.indexOf(from, i)) != -1
                    && j != s.length() - 1) {
                if ("!?;:".indexOf(s.charAt(j + 1)) != -1) {
                    sb.append(s.substring(i, j));
                    sb.append((char) to);
                    sb.append(s.charAt(j + 1));
                    i = j + 2;
                } else {
                    sb.append(s.substring(i, j + 1));
                    i = j + 1;
                }
            } else {
                sb.append(s.substring(i));
                i = s.length();
            }
        }
        return sb.toString();
    }

    /**
     * Sums glyph widths and spacing the same way drawText advances, except that the digit 1 is
     * measured with the width of 0; characters without a glyph add nothing.
     */
    public int measureText(String s, int fontStyle) {
        int width = 0;
        for (int j = 0; j < s.length(); j++) {
            char c;
            if ((c = s.charAt(j)) == '1')
                c = '0';
            if (c == ' ') {
                width += fontStyle == 0 ? spaceWidth : altSpaceWidth;
                continue;
            }
            int idx = glyphIndex(c);
            if (idx < 0) continue;
            int spriteIdx = (fontStyle == 0 ? 161 : 0) + idx;
            width += spriteInfo[0][spriteIdx][1];
            width += fontStyle == 0 ? charSpacing : altCharSpacing;
        }
        return width;
    }

    /**
     * Callers pass align & 4, so 0 gives 14-pixel lines and 4 gives 12-pixel lines.
     */
    public int lineHeight(int fontStyle) { return fontStyle == 0 ? 14 : 12; }

    /**
     * Counts lines by running the wrapping layout without drawing, with no skip and no line limit.
     */
    public int countLines(String data[], int width, int align) {
        return drawWrappedText(0, 0, 0, 0, 0, 0, 0, data, 0, width, 0, Short.MAX_VALUE, align, false);
    }

    /**
     * Sort key for the sprite lists: sprites 325 to 355 of sheet 0 get the largest int, so they
     * sort after sprites with ordinary keys and are painted over them; all other sprites sort by
     * y.
     */
    private int clampUnlessSpecial(int y, int sheet, int sprite) {
        if (sheet == 0 && sprite >= 325 && sprite <= 355)
            return Integer.MAX_VALUE;
        else
            return y;
    }

    /**
     * Returns the cached image for this sheet, sprite and palette, and builds and caches it on a
     * miss. The key packs the palette index above bit 16 and the sprite below it, so palette 2
     * with sprite 5 gives 131077.
     */
    public Image getSpriteImage(int sheet, int sprite, int variant) {
        Integer key = new Integer(variant << 16 | sprite);
        Image image;
        if ((image = (Image) imageCache[sheet].get(key)) != null)
            return image;
        // Assemble a PNG from the header template, palette blob and stored image data
        int length = 0;
        byte header[] = spriteInfo[sheet][sprite];
        byte palette[] = blobs[variant];
        byte pixels[] = imageData[sheet][sprite];
        System.arraycopy(pngHeader, 0, pngBuffer, length, pngHeader.length);
        // Header template bytes 19, 23, 24 and 29 to 32 are overwritten with sprite header bytes
        // 1, 2, 0 and 5 to 8.
        pngBuffer[19] = header[1];
        pngBuffer[23] = header[2];
        pngBuffer[24] = header[0];
        pngBuffer[29] = header[5];
        pngBuffer[30] = header[6];
        pngBuffer[31] = header[7];
        pngBuffer[32] = header[8];
        length += pngHeader.length;
        System.arraycopy(palette, 0, pngBuffer, length, palette.length);
        length += palette.length;
        System.arraycopy(pngTransparency, 0, pngBuffer, length, pngTransparency.length);
        length += pngTransparency.length;
        System.arraycopy(pngDataHeader, 0, pngBuffer, length, pngDataHeader.length);
        // Each row holds header bytes 0 and 1 multiplied and rounded up to whole bytes, plus one
        // extra byte, for header byte 2 rows; bytes 4, 10 and 6 give 6 bytes per row and 36 in
        // all.
        int rowBytes = (header[1] * header[0] + 7) / 8;
        int size = (rowBytes + 1) * header[2];
        // The length written big-endian at the start of the data header is size + 11.
        int pngLen = size + 11;
        pngBuffer[length] = (byte) (pngLen >> 24);
        pngBuffer[length + 1] = (byte) (pngLen >> 16);
        pngBuffer[length + 2] = (byte) (pngLen >> 8);
        pngBuffer[length + 3] = (byte) pngLen;
        // Size is then written as two little-endian bytes followed by their ones' complements.
        pngBuffer[length + 11] = (byte) (size & 0xff);
        pngBuffer[length + 12] = (byte) (size >> 8);
        pngBuffer[length + 13] = (byte) (255 - pngBuffer[length + 11]);
        pngBuffer[length + 14] = (byte) (255 - pngBuffer[length + 12]);
        length += 15;
        System.arraycopy(pixels, 0, pngBuffer, length, pixels.length);
        length += pixels.length;
        System.arraycopy(pngTrailer, 0, pngBuffer, length, pngTrailer.length);
        length += pngTrailer.length;
        // If creation throws an Error, every sheet's cache is emptied and gc runs, then creation
        // is tried once more; a second Error propagates to the caller.
        try {
            image = Image.createImage(pngBuffer, 0, length);
        } catch (Error error) {
            for (int i = 0; i < 5; i++)
                imageCache[i].clear();
            System.gc();
            image = Image.createImage(pngBuffer, 0, length);
        }
        imageCache[sheet].put(key, image);
        return image;
    }

    /**
     * Inserts the sprite before the first node whose sort key is not smaller, so it goes in front
     * of existing items with an equal key and is painted beneath them; with keys 10, 20, 20 a new
     * 20 lands second. The area it covers is then marked dirty.
     */
    public DrawItem addDrawItem(int layer, int x, int y, int sheet, int sprite, int palette, int drawFlags) {
        DrawItem prev = null;
        int clamped = clampUnlessSpecial(y, sheet, sprite);
        DrawItem node = drawLists[layer];
        for (; node != null && clampUnlessSpecial(node.y, node.sheetOrWidth, node.spriteOrSkip) < clamped; node = node.next)
            prev = node;
        DrawItem newNode = new DrawItem(node, x, y, sheet, sprite, 0, palette, drawFlags, null);
        if (prev == null)
            drawLists[layer] = newNode;
        else
            prev.next = newNode;
        drawSprite(layer, x, y, sheet, sprite, drawFlags);
        return newNode;
    }

    /**
     * Unlinks the item from whichever of the three sprite lists holds it and marks its former area
     * dirty; an item that is in no list changes nothing.
     */
    public void removeDrawItem(DrawItem item) {
        if (item == null)
            return;
        for (int i = 0; i < 3; i++) {
            DrawItem node = drawLists[i];
            if (node == item) {
                drawLists[i] = node.next;
                drawSprite(i, item.x, item.y, item.sheetOrWidth, item.spriteOrSkip,
                        item.flags);
                return;
            }
            for (; node != null; node = node.next)
                if (node.next == item) {
                    node.next = node.next.next;
                    drawSprite(i, item.x, item.y, item.sheetOrWidth,
                            item.spriteOrSkip, item.flags);
                    return;
                }
        }
    }

    /**
     * Adds a text item at the head of the text list for the current game state and marks its area
     * dirty. Width 0 means fit to the text, capped at 152 pixels; then align & 1 centres it on
     * Metrics.baseWidth, and align & 2 puts its right edge at Metrics.baseWidth regardless of x.
     */
    public DrawItem addScrollText(int layer, int x, int y, String[] text, int palette, int width, int skip, int lines, int align) {
        int realWidth = width;
        int realX = x;
        if (width == 0) {
            realWidth = Math.min(152, measureText(expandTemplate(text), align & 4));
            if ((align & 1) != 0)
                realX = (Metrics.baseWidth - realWidth) / 2;
            else if ((align & 2) != 0)
                realX += Metrics.baseWidth - x - realWidth;
        }
        int realLines = lines;
        // Short.MAX_VALUE asks for the full line count, computed with the chosen width.
        if (lines == Short.MAX_VALUE)
            realLines = countLines(text, realWidth, align);
        if (app.gameState != 18)
            itemLists[layer] = new DrawItem(itemLists[layer], realX, y, realWidth, skip, realLines, palette, align, text);
        else
            altItemLists[layer] = new DrawItem(altItemLists[layer], realX, y, realWidth, skip, realLines, palette, align, text);
        drawTextBackground(layer, realX, y, text, realWidth, realLines, align & 4, false);
        if (app.gameState != 18)
            return itemLists[layer];
        else
            return altItemLists[layer];
    }

    public DrawItem addTextBlock(int layer, int x, int y, String text[], int palette, int width, int align) {
        // No lines skipped and as many lines as the text needs.
        return addScrollText(layer, x, y, text, palette, width, 0, Short.MAX_VALUE, align);
    }

    public DrawItem addTextItem(int layer, int x, int y, String text, int palette, int width, int align) {
        // The string becomes the template, with no arguments after it.
        return addTextBlock(layer, x, y, new String[] { text }, palette, width, align);
    }

    /**
     * Searches only the lists for the current game state, so an item added under a different state
     * is not found; on removal its area is marked dirty.
     */
    public void removeTextItem(DrawItem item) {
        if (item == null)
            return;
        for (int i = 0; i < 2; i++) {
            DrawItem node = itemLists[i];
            if (app.gameState == 18)
                node = altItemLists[i];
            if (node == item) {
                if (app.gameState != 18)
                    itemLists[i] = node.next;
                else
                    altItemLists[i] = node.next;
                drawTextBackground(i, item.x, item.y, item.text,
                        item.sheetOrWidth, item.lines, item.flags & 4, true);
                return;
            }
            for (; node != null; node = node.next)
                if (node.next == item) {
                    node.next = node.next.next;
                    drawTextBackground(i, item.x, item.y,
                            item.text, item.sheetOrWidth, item.lines,
                            item.flags & 4, true);
                    return;
                }
        }
    }

    /**
     * Only marks the text box dirty, with 2 pixels of margin left and right, 1 above and 3 below;
     * for width 100 and 2 lines of style 0 that is 104 by 32 starting at (x - 2, y - 1).
     */
    private void drawTextBackground(int layer, int x, int y, String data[],
            int width, int lines, int fontStyle, boolean unused) {
        markDirty(layer, x - 2, y - 1, width + 4, lines * lineHeight(fontStyle) + 4);
    }

    /**
     * Changing visibility changes the screen layout, so the scene and footer layers are marked
     * wholly dirty.
     */
    public synchronized void setTopVisible(boolean flag) {
        topVisible = flag;
        dirtyRects[0] = new int[] {0, 0, screenWidth, layerHeights[0]};
        dirtyRects[2] = new int[] {0, 0, screenWidth, layerHeights[2]};
    }

    public synchronized void setBottomVisible(boolean flag) {
        bottomVisible = flag;
        // The whole bar is marked for repaint.
        dirtyRects[1] = new int[] {0, 0, screenWidth, layerHeights[1]};
    }

    public synchronized void resetDirtyRects() {
        for (int i = 0; i < 3; i++)
            dirtyRects[i] = new int[] { 0, 0, screenWidth, layerHeights[i] };
    }

    public void setProgress(int percent) {
        progress = percent;
        // serviceRepaints blocks until the pending repaint has been painted.
        repaint();
        serviceRepaints();
    }

    /**
     * Before game state 1 it shows the splash with a 5-pixel progress bar at the bottom; at state
     * 1 it fills the screen white and drops the splash image; later states repaint and copy each
     * dirty layer region.
     */
    public synchronized void paint(Graphics graphics) {
        if (blanked) return;
        if (app.gameState < 1) {
            graphics.drawImage(splash, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, getHeight() - 5, getWidth(), 5);
            graphics.setColor(0, 255, 0);
            // The bar width scales with progress; on a 176-pixel-wide screen, 50 percent fills 88
            // pixels.
            graphics.fillRect(0, getHeight() - 5, getWidth() * progress / 100, 5);
            return;
        } else if (app.gameState == 1) {
            splash = null;
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            return;
        } else {
            try {
                int topRect[] = dirtyRects[0];
                int bottomRect[] = dirtyRects[1];
                int overlayRect[] = dirtyRects[2];
                if (topVisible) {
                    // With the footer shown, the scene covers rows 0 to 161 (204 - 12 - 30) and
                    // the footer starts at row 162; scene repaints are clipped at that row.
                    int split = screenHeight - barHeight - footerHeight;
                    if (topRect != null) {
                        int clipY = topRect[3] > split ? split : topRect[3];
                        paintLayer(0, topRect[0], topRect[1], topRect[2] - topRect[0], clipY - topRect[1]);
                        graphics.setClip(topRect[0], topRect[1], topRect[2] - topRect[0], clipY - topRect[1]);
                        graphics.drawImage(layers[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    if (overlayRect != null) {
                        paintLayer(2, overlayRect[0], overlayRect[1], overlayRect[2] - overlayRect[0], overlayRect[3] - overlayRect[1]);
                        // Footer rectangles are in footer coordinates, so they are shifted down by
                        // split on screen.
                        graphics.setClip(overlayRect[0], split + overlayRect[1], overlayRect[2] - overlayRect[0], overlayRect[3] - overlayRect[1]);
                        graphics.drawImage(layers[2], 0, split, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (topRect != null) {
                    // Without the footer the scene reaches row 191 and only the bar sits below it.
                    int split = screenHeight - barHeight;
                    int clipY = topRect[3] > split ? split : topRect[3];
                    paintLayer(0, topRect[0], topRect[1], topRect[2] - topRect[0], clipY - topRect[1]);
                    graphics.setClip(topRect[0], topRect[1], topRect[2] - topRect[0], clipY - topRect[1]);
                    graphics.drawImage(layers[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                if (bottomVisible && bottomRect != null) {
                    // The bar starts at row 192, and its rectangle is shifted down by that amount.
                    int split = screenHeight - barHeight;
                    paintLayer(1, bottomRect[0], bottomRect[1], bottomRect[2] - bottomRect[0], bottomRect[3] - bottomRect[1]);
                    graphics.setClip(bottomRect[0], split + bottomRect[1], bottomRect[2] - bottomRect[0], bottomRect[3] - bottomRect[1]);
                    graphics.drawImage(layers[1], 0, split, Graphics.TOP | Graphics.LEFT);
                }
                // Every layer counts as clean after the pass, including hidden layers that were
                // not copied.
                dirtyRects = new int[3][];
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return;
        }
    }

    /**
     * With the cheat switch on, key 1 calls adjustStat with 320 for stats 6 to 10 while debugMode
     * is set, and key 0 adds 1000 money; both keys then continue to the normal handling below.
     */
    public void keyPressed(int keyCode) {
        if (keyCode == KEY_NUM1 && SimsApp.jumpCheat) {
            SimsApp.debugMode = true;
            for (int j = 6; j <= 10; j++)
                app.adjustStat(j, 320);
            SimsApp.debugMode = false;
        }
        if (keyCode == KEY_NUM0 && SimsApp.jumpCheat)
            app.adjustMoney(1000, true, false);
        // Key codes 22 and -22 map to slot 13, 21 and -21 to slot 14, and 0 to slot 15; other keys
        // map through getGameAction into slots 0 to 12, and anything outside that range is
        // dropped.
        switch (keyCode) {
        case -22:
        case 22:
            keyStates[13] |= 2;
            return;

        case -21:
        case 21:
            keyStates[14] |= 2;
            return;

        case KEY_NUM0:
            keyStates[15] |= 2;
            return;

        default:
            keyCode = getGameAction(keyCode);
            if (keyCode >= 0 && keyCode < 13)
                keyStates[keyCode] |= 2;
            return;
        }
    }

    /**
     * Releases are ignored; flags clear only through shiftFlags.
     */
    public void keyReleased(int keyCode) {
    }
}
