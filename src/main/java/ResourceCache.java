public class ResourceCache {
}
