import java.util.Vector;

public class ResourceCache {

    // resources that are not loaded yet
    public Vector loading = new Vector();
    public ResourceHandle[] handles;
    public ColorSet colors;
    public Font[] fonts;
}
