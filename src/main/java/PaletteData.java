/**
 * A view shown as a dialog or screen (GameCore.showDialog), kept in a Pane queue through next. Its
 * line exists between build and release.
 */
public class PaletteData {

    public PaletteData(int id, int flags) {
        this.id = id;
        this.flags = flags;
    }

    // Creates the view's line.
    public void build() {
        this.line = new Line();
    }

    public void release() {
        if (this.line != null) {
            LayoutUtil.link(null, this.line);
        }
        this.line = null;
    }

    // A view is ready once it has been built.
    public boolean isReady() {
        return this.line != null;
    }

    // Back to the first entry.
    public void reset() {
        this.selection = 0;
    }

    // Drops the line and the queue link; release is expected to have run before.
    public void dispose() {
        this.line = null;
        this.next = null;
    }

    // Builds the view when needed and makes its line visible.
    public void show(int mode) {
        if (this.line == null) {
            build();
        }
        LayoutUtil.setVisible(true, this.line);
    }

    public int id;
    public int flags;
    public int selection;
    public Line line;
    public Counter counter;
    public PaletteData next;
}
