import java.util.Vector;

public class Pane {

    // Adds an item to the set of queued items that are updated each frame; an item is held once.
    public void enqueue(Object item) {
        if (!items.contains(item)) {
            items.addElement(item);
        }
    }

    public void dequeue(Object item) {
        items.removeElement(item);
    }

    public PaletteData head;
    public PaletteData tail;
    public int size;
    public Vector items = new Vector();
}
