public class StringRef {
}
