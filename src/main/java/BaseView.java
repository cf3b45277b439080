/**
 * A view with an id and flags; build gives it a new Line and a ListContainer linked to that line,
 * and release unlinks the list when there is one and then clears both fields. With no list,
 * release only clears the fields.
 */
public class BaseView {

    public BaseView(int id, int flags) {
        this.id = id;
        this.flags = flags;
    }

    // Creates the view's line and its list on it.
    public void build() {
        this.line = new Line();
        this.list = new ListContainer();
        this.list.line = this.line;
        LayoutUtil.link(this.line, this.list);
    }

    public void release() {
        if (this.list != null) {
            LayoutUtil.link(null, this.list);
        }
        this.list = null;
        this.line = null;
    }

    public int id;
    public int flags;
    public Line line;
    public ListContainer list;
    public ViewContext context;
    public int focus;
}
