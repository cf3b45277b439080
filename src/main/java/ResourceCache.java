import java.util.Vector;

public class ResourceCache {

    // resources that are not loaded yet
    public Vector loading = new Vector();
    public ResourceHandle[] handles;
    // the eight colours the result panel tints (GameEngine.tint) and fonts 0 to 3
    public ColorSet colors = new ColorSet();
    public Font[] fonts = new Font[4];
}
