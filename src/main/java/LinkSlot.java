/**
 * Links a scrolled target line to its scroll animation: the target was scrolled by offset, and the
 * animation runs position from start towards end; a container target keeps margin (bits 2-30) off
 * the end.
 */
public class LinkSlot {

    public Line target;
    public short offset;
    public int position;
    public int start;
    public short end;
    public int margin;
    // 0 scrolls along x, 1 along y.
    public int axis;
}
