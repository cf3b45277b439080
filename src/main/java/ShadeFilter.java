/**
 * A Tree with layer 8 and kind 3604 that owns an Overlay tint. The constructor creates the tint,
 * and release unlinks and collapses it before the base release. blendColor interpolates two keys'
 * colors and offsets linearly in 16.16 fixed point.
 */
public final class ShadeFilter extends Tree {

    public final int getLayer() {
        return 8;
    }

    // Mixes the values of both keys by t (16.16 fixed point) before converting them.
    public final int blendColor(short aKey, short aSlot, int t, int aGroup) {
        int index1 = LayoutUtil.getCol(aKey);
        int level1 = GameCore.getLevelGroup(aKey);
        int color1 = LayoutUtil.index(index1, level1);
        int anchor1 = GameCore.computeOffset(index1, level1);
        // With t = 0 only aKey counts, with t = 65536 only aSlot counts, and t = 32768 takes half
        // of each; the long multiply keeps the product from overflowing before the shift.
        int part1 = (int) ((long) (65536 - t) * color1 >> 16);
        int part2 = (int) ((long) anchor1 * (65536 - t) >> 16);
        int index2 = LayoutUtil.getCol(aSlot);
        int level2 = GameCore.getLevelGroup(aSlot);
        int part3 = (int) ((long) t * LayoutUtil.index(index2, level2) >> 16);
        int part4 = (int) ((long) t * GameCore.computeOffset(index2, level2) >> 16);
        return GameCore.convertColor(part1 + part3, part2 + part4, aGroup);
    }

    public final int getKind() {
        return 3604;
    }

    public final void render(DrawContext aContext) {
        super.render(aContext);
    }

    public final void release() {
        LayoutUtil.link(null, this.tint);
        GameCore.collapse(this.tint);
        super.release();
    }

    public ShadeFilter() {
        this.tint = new Overlay((short) -14, (short) -335, 8, 1);
    }

    public Overlay tint;
}
