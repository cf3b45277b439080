/**
 * A Widget whose constructor only stores the mode it is given.
 */
public class Box extends Widget {

    public Box(int mode) {
        this.mode = mode;
    }
}
