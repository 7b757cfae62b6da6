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
    private static int[] layerHeights = {screenHeight, barHeight, footerHeight};

    public static int spaceWidth = 6;
    public static int charSpacing = 1;
    public static int altSpaceWidth = 4;
    public static int altCharSpacing = 1;

    public int progress = 0;

    public boolean topVisible;
    public boolean bottomVisible;

    private int[][] dirtyRects;

    private SimsApp app;

    public Image splash;

    private Image[] layers;

    private Image[] backgrounds;
    private Image[] overlays;

    private byte[][][] imageData;
    private byte[][][] spriteInfo;
    private Hashtable[] imageCache;

    private byte[][] blobs;

    private byte[] flags;

    private byte[][] strings;

    private DrawItem[] drawLists;
    private DrawItem[] itemLists;
    private DrawItem[] altItemLists;

    public boolean playing;
    private Player player;
    private boolean looping;

    public boolean hasFlag(int i) { return (flags[i] & 1) != 0; }
    public void shiftFlags() {
        for (int i = 0; i < flags.length; i++)
            flags[i] >>= 1;
    }

    private int variant;
    private boolean topShifted;

    public static boolean blanked = false;

    public RenderCanvas(SimsApp app) {
        playing = false;
        setFullScreenMode(true);
        this.app = app;
        try {
            splash = Image.createImage("/ea.png");
        } catch (IOException e) {
            System.out.println("Error loading ea.png");
        }
    }

    private static final byte[] pngHeader = { 
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0,
        0, 0, 0, 0, 8, 3, 0, 0, 0, 0, 0, 0, 0 };
    private static final byte[] pngDataHeader = { 0, 0, 0, 0, 73, 68, 65, 84, 120, -38, 1 };
    private static byte[] pngBuffer = new byte[7500];
    private static final byte[] pngTransparency = { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102 };
    private static final byte[] pngTrailer = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

    public void initBuffers() {
        flags = new byte[16];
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
        if (playing && (player == null || !looping || player.getState() != 400))
            app.setActive(false);
    }

    public void hideNotify() {
        if (playing && (player == null || !looping || player.getState() != 400))
            app.setActive(true);
    }

    public synchronized void playMidi(int track, int loops, boolean loop) {
        if (player == null || !looping || player.getState() != 400) {
            stopPlayer();
            if (loops == 0)
                loops = -1;
            try {
                player = Manager.createPlayer(getClass().getResourceAsStream(Integer.toHexString(track) + ".mid"), "audio/midi");
                player.realize();
                player.setLoopCount(loops);
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            looping = loop;
        }
    }

    public synchronized void stopMusic(int i) {
        stopPlayer();
    }

    public synchronized void stopPlayer() {
        if (player == null)
            return;
        player.close();
        player = null;
    }

    private void readSprites(int i, int entries, DataInputStream data)
            throws IOException {
        imageData[i] = null;
        imageData[i] = new byte[entries][];
        spriteInfo[i] = null;
        spriteInfo[i] = new byte[entries][];
        imageCache[i].clear();
        System.gc();
        for (int j = 0; j < entries; j++) {
            byte fh[] = new byte[9];
            data.readFully(fh);
            byte width = fh[0];
            byte height = fh[1];
            byte frames = fh[2];
            int rowBytes = (height * width + 7) / 8;
            spriteInfo[i][j] = fh;
            imageData[i][j] = new byte[8 + (rowBytes + 1) * frames];
            data.readFully(imageData[i][j]);
        }
    }

    private void loadSprites(int set, int entries, String path) {
        DataInputStream datainputstream;
        try {
            datainputstream = new DataInputStream(getClass().getResourceAsStream(path));
            readSprites(set, entries, datainputstream);
            datainputstream.close();
        } catch (IOException ioexception) {
        }
    }

    public void loadBlobs(int from, int to, String path, int offset) {
        DataInputStream datainputstream;
        try {
            datainputstream = new DataInputStream(getClass().getResourceAsStream(path));
            datainputstream.skip((offset / 33) * 60);
            for (int index = from; index < to; index++) {
                int length = datainputstream.readInt();
                byte blob[] = new byte[length + 12];
                blob[0] = (byte) (length >> 24);
                blob[1] = (byte) (length >> 16);
                blob[2] = (byte) (length >> 8);
                blob[3] = (byte) length;
                datainputstream.readFully(blob, 4, length + 8);
                blobs[index] = blob;
            }
            datainputstream.close();
        } catch (IOException ioexception) {
        }
    }

    public void loadMainSprites() {
        loadSprites(0, 368, "/g");
    }

    public void loadFrameBlobs() {
        loadBlobs(1, 31, "/p", 0);
    }

    public void loadWorldData(int i) {
        loadSprites(1, 46, i < 12 ? "/m" : "/w");
        loadBlobs(0, 1, "/q", 33 * i);
    }

    public void loadBackground(int i) {
        layers[0] = null;
        backgrounds[0] = null;
        System.gc();
        if (i < 8 || i == 9 || i == 16)
            variant = 1;
        else
            variant = 2;
        if (i < 7)
            topShifted = true;
        else
            topShifted = false;
        try {
            DataInputStream datainputstream = new DataInputStream(getClass()
                    .getResourceAsStream('/' + Integer.toHexString(i)));
            backgrounds[0] = readImage(datainputstream, 0);
            // The sprite count of each background is packed as a nibble
            readSprites(2, (int) (21111624L >> (i << 2) & 15L), datainputstream);
            datainputstream.close();
        } catch (IOException e) {
        }
        layers[0] = Image.createImage(screenWidth, layerHeights[0]);
        markDirty(0, 0, 0, screenWidth, layerHeights[0]);
        markDirty(1, 0, 0, screenWidth, layerHeights[1]);
        if (i < 7)
            blanked = true;
    }

    public Image readImage(DataInputStream datainputstream, int i)
            throws IOException {
        byte palette[] = blobs[i == 0 ? variant : 3];
        int dataLength = 23 + (screenWidth + 1) * layerHeights[i];
        byte png[] = new byte[33 + palette.length + dataLength + pngTrailer.length];
        datainputstream.readFully(png, 0, 33);
        System.arraycopy(palette, 0, png, 33, palette.length);
        datainputstream.readFully(png, 33 + palette.length, dataLength);
        System.arraycopy(pngTrailer, 0, png, 33 + palette.length + dataLength,
                pngTrailer.length);
        System.gc();
        return Image.createImage(png, 0, 33 + palette.length + dataLength + pngTrailer.length);
    }

    public void loadOverlays() {
        overlays = new Image[2];
        try {
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/u"));
            overlays[0] = readImage(datainputstream, 2);
            overlays[1] = readImage(datainputstream, 2);
            backgrounds[1] = readImage(datainputstream, 1);
            datainputstream.close();
        } catch (IOException ioexception) {
        }
        setOverlayState(false);
        markDirty(1, 0, 0, screenWidth, layerHeights[1]);
    }

    public void setOverlayState(boolean flag) {
        backgrounds[2] = flag ? overlays[1] : overlays[0];
        markDirty(2, 0, 0, screenWidth, layerHeights[2]);
    }

    public void loadStrings() {
        try {
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/s"));
            strings = new byte[datainputstream.readShort()][];
            for (int i = 0; i < strings.length; i++)
                strings[i] = datainputstream.readUTF().getBytes();
            datainputstream.close();
            return;
        } catch (IOException ioexception) {
            return;
        }
    }

    public String getString(int i) {
        return new String(strings[i]);
    }

    public synchronized void paintLayer(int layer, int x, int y, int w, int h) {
        try {
            Graphics graphics = layers[layer].getGraphics();
            graphics.setClip(x, y, w, h);
            if (layer == 1 && !topShifted) {
                int shift = screenHeight - barHeight;
                graphics.drawImage(backgrounds[0], 0, -shift, 20);
            } else if (backgrounds[layer] != null)
                graphics.drawImage(backgrounds[layer], 0, 0, 20);
            else {
                graphics.setColor(20624);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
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

    private void drawSprite(int layer, int x, int y, int frame, int sprite, int flip) {
        if (flip == 1) {
            byte fh[] = spriteInfo[frame][sprite];
            markDirty(layer, x - (fh[1] - fh[3]), y - fh[4], fh[1], fh[2]);
            return;
        }
        if (flip == 1) {
            if (frame == 1)
                frame = 4;
            if (frame == 0)
                frame = 3;
        }
        byte fh[] = spriteInfo[frame][sprite];
        markDirty(layer, x - fh[3], y - fh[4], fh[1], fh[2]);
    }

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
        graphics.setColor(20624);
        graphics.fillRect(x, y, w, h);
    }

    private void drawSpriteImage(int layer, int clipX, int clipY, int clipW, int clipH,
            int x, int y, int frame, int sprite, int variant, int flip) {
        if (flip == 1) {
            Image image = getSpriteImage(frame, sprite, variant);
            Graphics graphics = layers[layer].getGraphics();
            byte fh[] = spriteInfo[frame][sprite];
            int left = x - (fh[1] - fh[3]);
            // Mirror the sprite by drawing it one pixel column at a time
            for (int column = 0; column < fh[1]; column++) {
                graphics.setClip(clipX, clipY, clipW, clipH);
                graphics.clipRect(left + column, y - fh[4], 1, clipH);
                graphics.drawImage(image, (left - fh[1]) + (1 + (column << 1)), y - fh[4], 20);
            }
            return;
        }
        if (flip == 1) {
            if (frame == 1)
                frame = 4;
            if (frame == 0)
                frame = 3;
        }
        Image image1 = getSpriteImage(frame, sprite, variant);
        Graphics graphics1 = layers[layer].getGraphics();
        graphics1.setClip(clipX, clipY, clipW, clipH);
        graphics1.drawImage(image1, x - spriteInfo[frame][sprite][3], y - spriteInfo[frame][sprite][4], 20);
    }

    // Maps a character to its glyph index: printable ASCII at 0..94,
    // '\u00a1' at 95 and '\u00bf'..'\u00ff' from 96; -1 when there is no glyph.
    private int glyphIndex(char ch) {
        if (ch >= '!' && ch <= '~') return ch - '!';
        if (ch == '\u00a1') return 95;
        if (ch >= '\u00bf' && ch <= '\u00ff') return ch - '\u00bf' + 96;
        return -1;
    }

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
            int spriteIdx = (fontStyle == 0 ? 161 : 0) + idx;
            drawSpriteImage(layer, clipX, clipY, clipW, clipH,
                    x, y, 0, spriteIdx, variant, 0);
            x += spriteInfo[0][spriteIdx][1];
            x += fontStyle == 0 ? charSpacing : altCharSpacing;
        }
    }

    private int drawWrappedText(int layer, int clipX, int clipY, int clipW, int clipH,
            int x, int y, String data[], int variant, int width,
            int skip, int limit, int align, boolean render) {
        if (render) {
            if (x >= clipX + clipW || y >= clipY + clipH
                    || x + width <= clipX
                    || y + limit * lineHeight(align & 4) <= clipY)
                return 0;
        }
        int lineIdx = -skip;
        int remaining = limit + skip;
        int alignX = align & 3;
        int fontStyle = align & 4;
        String s = unescapeText(expandTemplate(data), true);
        String word = "";
        int j;
        for (int i = 0; i < s.length(); i = j + 1) {
            if ((j = s.indexOf(' ', i)) < 0)
                j = s.length();
            String token = s.substring(i, j);
            if (j == i)
                token = " ";
            if (word.length() > 0
                    && measureText(word + token, fontStyle) > width
                    || token.charAt(0) == '\n') {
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
                if (--remaining == 0)
                    return lineIdx;
                if (!token.equals("") && token.charAt(0) == '\n')
                    token = token.substring(1);
                word = token.equals(" ") ? token : token + " ";
            } else if (token.equals(" ")) {
                word += token;
            } else {
                word += token + " ";
            }
        }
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

    private static String unescapeText(String s, boolean flag) {
        int escape1 = flag ? 32 : '_';
        int restore1 = flag ? 95 : 32;
        StringBuffer stringbuffer = new StringBuffer();
        for (int i = 0; i < s.length();) {
            int j;
            if ((j = s.indexOf(escape1, i)) != -1
                    && j != s.length() - 1) {
                if ("!?;:".indexOf(s.charAt(j + 1)) != -1) {
                    stringbuffer.append(s.substring(i, j));
                    stringbuffer.append((char) restore1);
                    stringbuffer.append(s.charAt(j + 1));
                    i = j + 2;
                } else {
                    stringbuffer.append(s.substring(i, j + 1));
                    i = j + 1;
                }
            } else {
                stringbuffer.append(s.substring(i));
                i = s.length();
            }
        }
        return stringbuffer.toString();
    }

    public int measureText(String s, int variant) {
        int i = 0;
        for (int j = 0; j < s.length(); j++) {
            char c;
            if ((c = s.charAt(j)) == '1')
                c = '0';
            if (c == ' ') {
                i += variant == 0 ? spaceWidth : altSpaceWidth;
                continue;
            }
            int idx = glyphIndex(c);
            if (idx < 0) continue;
            int spriteIdx = (variant == 0 ? 161 : 0) + idx;
            i += spriteInfo[0][spriteIdx][1];
            i += variant == 0 ? charSpacing : altCharSpacing;
        }
        return i;
    }

    public int lineHeight(int variant) { return variant == 0 ? 14 : 12; }

    public int countLines(String data[], int width, int align) {
        return drawWrappedText(0, 0, 0, 0, 0, 0, 0, data, 0, width, 0, Short.MAX_VALUE, align, false);
    }

    private int clampUnlessSpecial(int y, int sheet, int sprite) {
        if (sheet == 0 && sprite >= 325 && sprite <= 355)
            return Integer.MAX_VALUE;
        else
            return y;
    }

    public Image getSpriteImage(int frame, int sprite, int variant) {
        Integer integer = new Integer(variant << 16 | sprite);
        Image image;
        if ((image = (Image) imageCache[frame].get(integer)) != null)
            return image;
        // Assemble a PNG from the header template, palette blob and stored image data
        int stage1 = 0;
        byte fh[] = spriteInfo[frame][sprite];
        byte blob[] = blobs[variant];
        byte run[] = imageData[frame][sprite];
        System.arraycopy(pngHeader, 0, pngBuffer, stage1, pngHeader.length);
        pngBuffer[19] = fh[1];
        pngBuffer[23] = fh[2];
        pngBuffer[24] = fh[0];
        pngBuffer[29] = fh[5];
        pngBuffer[30] = fh[6];
        pngBuffer[31] = fh[7];
        pngBuffer[32] = fh[8];
        stage1 += pngHeader.length;
        System.arraycopy(blob, 0, pngBuffer, stage1, blob.length);
        stage1 += blob.length;
        System.arraycopy(pngTransparency, 0, pngBuffer, stage1, pngTransparency.length);
        stage1 += pngTransparency.length;
        System.arraycopy(pngDataHeader, 0, pngBuffer, stage1, pngDataHeader.length);
        int rowBytes = (fh[1] * fh[0] + 7) / 8;
        int size = (rowBytes + 1) * fh[2];
        byte buffer[] = pngBuffer;
        int pngLen = size + 11;
        buffer[stage1] = (byte) (pngLen >> 24);
        buffer[stage1 + 1] = (byte) (pngLen >> 16);
        buffer[stage1 + 2] = (byte) (pngLen >> 8);
        buffer[stage1 + 3] = (byte) pngLen;
        buffer[stage1 + 11] = (byte) (size & 0xff);
        buffer[stage1 + 12] = (byte) (size >> 8);
        buffer[stage1 + 13] = (byte) (255 - pngBuffer[stage1 + 11]);
        buffer[stage1 + 14] = (byte) (255 - pngBuffer[stage1 + 12]);
        stage1 += 15;
        System.arraycopy(run, 0, pngBuffer, stage1, run.length);
        stage1 += run.length;
        System.arraycopy(pngTrailer, 0, pngBuffer, stage1, pngTrailer.length);
        stage1 += pngTrailer.length;
        try {
            image = Image.createImage(pngBuffer, 0, stage1);
        } catch (Error error) {
            for (int i = 0; i < 5; i++)
                imageCache[i].clear();
            System.gc();
            image = Image.createImage(pngBuffer, 0, stage1);
        }
        imageCache[frame].put(integer, image);
        return image;
    }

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

    public void removeDrawItem(DrawItem drawitem) {
        if (drawitem == null)
            return;
        for (int i = 0; i < 3; i++) {
            DrawItem node = drawLists[i];
            if (node == drawitem) {
                drawLists[i] = node.next;
                drawSprite(i, drawitem.x, drawitem.y, drawitem.sheetOrWidth, drawitem.spriteOrSkip,
                        drawitem.flags);
                return;
            }
            for (; node != null; node = node.next)
                if (node.next == drawitem) {
                    node.next = node.next.next;
                    drawSprite(i, drawitem.x, drawitem.y, drawitem.sheetOrWidth,
                            drawitem.spriteOrSkip, drawitem.flags);
                    return;
                }
        }
    }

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
        return addScrollText(layer, x, y, text, palette, width, 0, Short.MAX_VALUE, align);
    }

    public DrawItem addTextItem(int layer, int x, int y, String text, int palette, int width, int align) {
        return addTextBlock(layer, x, y, new String[] { text }, palette, width, align);
    }

    public void removeTextItem(DrawItem drawitem) {
        if (drawitem == null)
            return;
        for (int i = 0; i < 2; i++) {
            DrawItem node = itemLists[i];
            if (app.gameState == 18)
                node = altItemLists[i];
            if (node == drawitem) {
                if (app.gameState != 18)
                    itemLists[i] = node.next;
                else
                    altItemLists[i] = node.next;
                drawTextBackground(i, drawitem.x, drawitem.y, drawitem.text,
                        drawitem.sheetOrWidth, drawitem.lines, drawitem.flags & 4, true);
                return;
            }
            for (; node != null; node = node.next)
                if (node.next == drawitem) {
                    node.next = node.next.next;
                    drawTextBackground(i, drawitem.x, drawitem.y,
                            drawitem.text, drawitem.sheetOrWidth, drawitem.lines,
                            drawitem.flags & 4, true);
                    return;
                }
        }
    }

    private void drawTextBackground(int layer, int x, int y, String data[],
            int width, int lines, int align, boolean unused) {
        markDirty(layer, x - 2, y - 1, width + 4, lines * lineHeight(align) + 4);
    }

    public synchronized void setTopVisible(boolean flag) {
        topVisible = flag;
        dirtyRects[0] = new int[] {0, 0, screenWidth, layerHeights[0]};
        dirtyRects[2] = new int[] {0, 0, screenWidth, layerHeights[2]};
    }

    public synchronized void setBottomVisible(boolean flag) {
        bottomVisible = flag;
        dirtyRects[1] = new int[] {0, 0, screenWidth, layerHeights[1]};
    }

    public synchronized void resetDirtyRects() {
        for (int i = 0; i < 3; i++)
            dirtyRects[i] = new int[] { 0, 0, screenWidth, layerHeights[i] };
    }

    public void setProgress(int i) {
        progress = i;
        repaint();
        serviceRepaints();
    }

    public synchronized void paint(Graphics graphics) {
        if (blanked) return;
        if (app.gameState < 1) {
            graphics.drawImage(splash, 0, 0, 20);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, getHeight() - 5, getWidth(), 5);
            graphics.setColor(0, 255, 0);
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
                    int split = screenHeight - barHeight - footerHeight;
                    if (topRect != null) {
                        int clipY = topRect[3] > split ? split : topRect[3];
                        paintLayer(0, topRect[0], topRect[1], topRect[2] - topRect[0], clipY - topRect[1]);
                        graphics.setClip(topRect[0], topRect[1], topRect[2] - topRect[0], clipY - topRect[1]);
                        graphics.drawImage(layers[0], 0, 0, 20);
                    }
                    if (overlayRect != null) {
                        paintLayer(2, overlayRect[0], overlayRect[1], overlayRect[2] - overlayRect[0], overlayRect[3] - overlayRect[1]);
                        graphics.setClip(overlayRect[0], split + overlayRect[1], overlayRect[2] - overlayRect[0], overlayRect[3] - overlayRect[1]);
                        graphics.drawImage(layers[2], 0, split, 20);
                    }
                } else if (topRect != null) {
                    int split = screenHeight - barHeight;
                    int clipY = topRect[3] > split ? split : topRect[3];
                    paintLayer(0, topRect[0], topRect[1], topRect[2] - topRect[0], clipY - topRect[1]);
                    graphics.setClip(topRect[0], topRect[1], topRect[2] - topRect[0], clipY - topRect[1]);
                    graphics.drawImage(layers[0], 0, 0, 20);
                }
                if (bottomVisible && bottomRect != null) {
                    int split = screenHeight - barHeight;
                    paintLayer(1, bottomRect[0], bottomRect[1], bottomRect[2] - bottomRect[0], bottomRect[3] - bottomRect[1]);
                    graphics.setClip(bottomRect[0], split + bottomRect[1], bottomRect[2] - bottomRect[0], bottomRect[3] - bottomRect[1]);
                    graphics.drawImage(layers[1], 0, split, 20);
                }
                dirtyRects = new int[3][];
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return;
        }
    }

    public void keyPressed(int i) {
        if (i == 49 && SimsApp.jumpCheat) {
            SimsApp.debugMode = true;
            for (int j = 6; j <= 10; j++)
                app.adjustStat(j, 320);
            SimsApp.debugMode = false;
        }
        if (i == 48 && SimsApp.jumpCheat)
            app.adjustMoney(1000, true, false);
        switch (i) {
        case -22:
        case 22:
            flags[13] |= 2;
            return;

        case -21:
        case 21:
            flags[14] |= 2;
            return;

        case 48:
            flags[15] |= 2;
            return;

        default:
            i = getGameAction(i);
            if (i >= 0 && i < 13)
                flags[i] |= 2;
            return;
        }
    }

    public void keyReleased(int i) {
    }
}
