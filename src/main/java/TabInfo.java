public class TabInfo {
}
