/**
 * Holds the left and right tab buttons of a bar.
 */
public class TabBar {

    public Button leftTab;
    public Button rightTab;
}
