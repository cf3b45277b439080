public class TextRef {
}
