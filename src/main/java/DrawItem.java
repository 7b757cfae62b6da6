/**
 * A node of RenderCanvas's draw lists: a sprite (sheet, sprite index) or a
 * block of text (width, skipped lines, line count, strings).
 */
public class DrawItem {
    /**
     * Each item holds the one after it, so lists are built by prepending.
     */
    public DrawItem next;
    public int x;
    public int y;
    /**
     * A sheet for a sprite or a width for text; spriteOrSkip is shared the same way.
     */
    public int sheetOrWidth;
    public int spriteOrSkip;
    public int lines;
    public int palette;
    public int flags;
    public String[] text;

    public DrawItem(DrawItem next, int x, int y, int sheetOrWidth, int spriteOrSkip, int lines, int palette, int flags, String[] text) {
        this.next = next;
        this.x = x;
        this.y = y;
        this.sheetOrWidth = sheetOrWidth;
        this.spriteOrSkip = spriteOrSkip;
        this.lines = lines;
        this.palette = palette;
        this.flags = flags;
        this.text = text;
    }
}
