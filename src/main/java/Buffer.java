public class Buffer {
}
