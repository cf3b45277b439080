/**
 * Pairs an id with two labels, a label and a title.
 */
public class Header {

    public int id;
    public Label label;
    public Label title;
}
