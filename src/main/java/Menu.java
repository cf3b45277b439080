/**
 * Plain menu state: a kind, two LayoutUtil arrays, a selection and flags.
 */
public class Menu {

    public int kind;
    public LayoutUtil[] items;
    public LayoutUtil[] entries;
    public int selected;
    public boolean done;
    public boolean handled;
    public boolean open;
}
