public class TabInfo {

    // Number of tabs in use.
    public int count;
}
