/**
 * A loaded layout: its objects by index, and the task it was read from.
 */
public class Layout {

    public Layout() {
    }

    public Layout(Task task) {
        this.task = task;
        this.elements = task.values;
    }

    public Object[] elements;
    public Task task;
    public int rows;
    public int columns;
}
