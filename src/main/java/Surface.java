public class Surface {

    public short offsetX;
    public short offsetY;
    // true when no clip rectangle is in force
    public boolean unclipped;
    public short clipX;
    public short clipY;
    public short clipWidth;
    public short clipHeight;
}
