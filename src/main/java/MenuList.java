/*
 * Shows a horizontally centered, scrollable list of text items with one highlighted selection and
 * arrow sprites for hidden rows. The constructor measures the widest item with the owner's font to
 * center the block. moveDown and moveUp shift the selection and slide the scroll window so the
 * selection stays among the visibleCount rows. paint draws only that window.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuList {
    public byte count;
    public int x;
    public int y;
    public int maxWidth;
    public byte selected;
    public byte visibleCount = 3;
    public byte scrollOffset = 0;
    private SudokuGame owner;
    private String[] items;
    private int lineHeight;
    private int icon;

    public MenuList(SudokuGame owner, String[] items, int y, int icon, int lineHeight) {
        this.items = items;
        // The item count is held as a byte, as are the selection and window fields.
        this.count = (byte)this.items.length;
        this.owner = owner;
        this.y = y;
        this.maxWidth = 0;
        for (int i = 0; i < this.count; i++) {
            int w = this.owner.font.stringWidth(this.items[i]);
            if (w > this.maxWidth) {
                this.maxWidth = w;
            }
        }
        this.x = (this.owner.width - this.maxWidth) / 2;
        this.icon = icon;
        this.lineHeight = lineHeight;
    }

    public final void moveDown() {
        if (this.selected < this.count - 1) {
            this.selected += 1;
            // With visibleCount 3 and scrollOffset 0, moving from 2 to 3 gives 3 - 0 >= 3, so the
            // window slides to show items 1 to 3.
            if (this.selected - this.scrollOffset >= this.visibleCount) {
                this.scrollOffset += 1;
            }
        }
    }

    public final void moveUp() {
        if (this.selected > 0) {
            this.selected -= 1;
            // Moving above the top visible row pulls the window up by one, keeping the selection
            // visible.
            if (this.selected < this.scrollOffset) {
                this.scrollOffset -= 1;
            }
        }
    }

    public final void paint(Graphics g, int color1, int color2) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The full screen is unclipped so sprites outside the caller's clip still appear; the
        // caller's clip is restored after the loop.
        g.setClip(0, 0, this.owner.width, this.owner.height);
        for (int i = 0; (i < this.visibleCount) && (i + this.scrollOffset < this.count); i++) {
            if (i + this.scrollOffset == this.selected) {
                g.setColor(color2);
            } else {
                g.setColor(color1);
            }
            // Each item is centered by its own width rather than by the shared x.
            int xx = this.owner.width / 2 - this.owner.font.stringWidth(this.items[i + this.scrollOffset]) / 2;
            int yy = this.y + i * this.lineHeight;
            // Frame 0 marks items below the window and frame 1 marks items hidden above it.
            if (this.scrollOffset < this.count - this.visibleCount) {
                this.owner.drawSprite(g, this.icon, 0, 0, this.owner.width / 2, this.owner.height / 2 + this.lineHeight);
            }
            if (this.scrollOffset > 0) {
                this.owner.drawSprite(g, this.icon, 1, 0, this.owner.width / 2, this.owner.height / 2 - this.lineHeight * 2 - 6);
            }
            g.drawString(this.items[i + this.scrollOffset], xx, yy, Graphics.LEFT |
                Graphics.TOP);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
