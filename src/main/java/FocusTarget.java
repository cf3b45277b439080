public class FocusTarget {
}
