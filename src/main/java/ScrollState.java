/**
 * Where GameCore.applyScroll moves target: left and top, plus offset along axis while useOffset is
 * set, or restPosition and top otherwise.
 */
public class ScrollState {

    public Item target;
    public boolean useOffset;
    public int axis;
    public short left;
    public short top;
    public short baseTop;
    public short offset;
    public short restPosition;
}
