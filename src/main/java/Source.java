public class Source extends Item {

    // Line 0 is the measurable that places the board, line 1 the tree drawn over it.
    public Source(Measurable loader, Tree palette) {
        this.lines = new Line[] { loader, palette };
        this.ready = true;
        // the pointer the path of the active cell is drawn with (openMenu)
        this.pointer = new Pointer();
    }

    public Line[] lines;
    public Palette palette;
    public boolean ready;
}
