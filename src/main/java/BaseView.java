public class BaseView {
}
