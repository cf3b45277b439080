public class ResourceHandle {
}
