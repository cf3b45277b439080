public class TextBuffer {
}
