/**
 * An Item with a type and a level, given a new Pointer when constructed.
 */
public class Animator extends Item {

    public Animator(int type) {
        this.type = type;
        this.pointer = new Pointer();
    }

    public int type;
    public int level;
}
