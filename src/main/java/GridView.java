/**
 * A list view with up and down arrow buttons.
 */
public class GridView extends ListView {

    public Button upArrow;
    public Button downArrow;
}
