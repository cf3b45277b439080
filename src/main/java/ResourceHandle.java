/**
 * Id, reference count and Resource; Toolkit.beginSection increments refCount before loading.
 */
public class ResourceHandle {

    public int id;
    public int refCount;
    public Resource resource;
}
