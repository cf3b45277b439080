public class LayoutParams {
}
