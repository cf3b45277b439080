/**
 * After the Container load has run, load resets selected and lastSelected to -1, so the parent's
 * load cannot overwrite them; refresh invalidates the layout through LayoutUtil.
 */
public class ListContainer extends Container {

    public void load(Task task) {
        super.load(task);
        this.selected = -1;
        this.lastSelected = -1;
    }

    // Redraws the list after the selection changed.
    public void refresh() {
        LayoutUtil.invalidate(this);
    }

    public Node leftArrow;
    public Node rightArrow;
    public Node headNode;
    public Node tailNode;
    public int selected;
    public int lastSelected;
}
