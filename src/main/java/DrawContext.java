import javax.microedition.lcdui.Graphics;

public class DrawContext extends Sprite {

    // Offset added to every drawing position.
    public short originX;
    public short originY;
    // The visible area; drawing is clipped to it.
    public short clipX;
    public short clipY;
    public short clipWidth;
    public short clipHeight;
    // Set while drawTiled draws its tiles.
    public boolean tiling;
    // The current colour, {r, g, b}.
    public short[] color = new short[3];
    public Graphics graphics;
    public Surface surface;
}
