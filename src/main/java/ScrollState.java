public class ScrollState {
}
