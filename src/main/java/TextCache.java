public class TextCache {
}
