public class Screen extends Element {
}
