public class InputReader {
}
