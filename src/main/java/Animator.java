public class Animator extends Item {

    public Animator(int type) {
        this.type = type;
    }

    public int type;
    public int level;
}
