/**
 * Rows shown one at a time in view.
 */
public class Table {

    public Item[] rows;
    public Item view;
}
