public class Scroller extends Container {
}
