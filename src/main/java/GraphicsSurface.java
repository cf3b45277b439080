/*
 * Holds the MIDP Graphics object that this surface draws through.
 */
import javax.microedition.lcdui.Graphics;

public class GraphicsSurface extends Surface {

    public Graphics graphics;
}
