public class Container extends Element {
}
