public class Component extends Item {

    // The main view's queue of entries, dialogs and scrolls; made with the view.
    public Pane queue = new Pane();
}
