public class Highlight {
}
