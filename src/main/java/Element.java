public class Element extends Widget {
}
