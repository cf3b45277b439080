public class View extends Widget {
}
