public class Box extends Widget {
}
