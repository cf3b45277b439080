public class ViewContext {
}
