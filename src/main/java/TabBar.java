public class TabBar {
}
