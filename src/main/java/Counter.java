/**
 * A Job whose load reads only value, as one int, from the task.
 */
public class Counter extends Job {

    public void load(Task task) {
        this.value = LayoutUtil.readInt(task);
    }

    public int value;
    // per-category counts
    public int[] counts;
}
