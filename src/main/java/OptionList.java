/**
 * Plain option list state: a selection, size, level and two boolean flags.
 */
public class OptionList {

    public int selected;
    public int size;
    public int level;
    public boolean locked;
    public boolean answer;
}
