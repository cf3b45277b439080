/**
 * Draws a sprite frame read from a task, mirrored or flipped according to the task's flag bits.
 * load reads the item, the frame (value 21) and the flags, and render chooses between drawSprite
 * and drawTiled.
 */
public class RenderableEntity extends Item {

    public void load(Task task) {
        GameCore.readItem(task, this);
        this.sprite = (Frame) GameCore.readValue((byte) 21, true, false, task);
        byte flags = LayoutUtil.readFlags(task);
        // Bit 1 sets mirrored and bit 2 sets flipped; for example, flags 3 sets both.
        this.mirrored = (flags & 1) != 0;
        this.flipped = (flags & 2) != 0;
    }

    public void applyFrame() {
        // The position comes from the frame's x and y, so a sprite must have been loaded first.
        GameCore.setPosition(this.sprite.x, this.sprite.y, this);
    }

    public void render(DrawContext aCtx) {
        Frame f = this.sprite;
        if (f != null) {
            boolean mirrored2 = this.mirrored;
            boolean flipped2 = this.flipped;
            // The alpha starts from 255 and takes both bits into account.
            int alpha = LayoutUtil.computeAlpha(255, mirrored2, flipped2);
            // Only the plain case uses drawSprite. Any mirror or flip goes through drawTiled. A
            // null sprite draws nothing.
            if (!mirrored2 && !flipped2) {
                GameCore.drawSprite(f, this.offsetX, this.offsetY, (short) 0, (short) 0, this.width, this.height, alpha, aCtx);
                return;
            }
            GameCore.drawTiled(f, f.x, f.y, (short) 0, (short) 0, (short) 0, (short) 0, f.x, f.y, this.offsetX, this.offsetY, this.width, this.height, alpha, aCtx);
        }
    }

    public Frame sprite;
    public boolean flipped;
    public boolean mirrored;
    public Frame frame;
    public javax.microedition.lcdui.Image image;
    public short[] region;
}
