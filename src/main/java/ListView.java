public class ListView extends Panel {
}
