public class ListView extends Panel {

    // selectedIndex follows the selection so a relayout can select the same entry again.
    public void refresh() {
        this.selectedIndex = this.selected;
        super.refresh();
    }

    public void relayout() {
        GameCore.layoutChildren(this);
        LayoutUtil.invalidate(this);
    }

    public boolean vertical;
    public boolean centered;
    public boolean customMeasure;
    public Widget marker;
    public Widget secondMarker;
    public int selectedIndex;
}
