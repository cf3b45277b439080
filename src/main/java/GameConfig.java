public class GameConfig {

    public GameConfig() {
    }

    // A match slot entry: the match origin, the slot's index, its value and its type.
    public GameConfig(int start, int index, int value, int type) {
        this.start = start;
        this.index = index;
        this.value = value;
        this.type = type;
    }

    public int type;
    public int state;
    public int start;
    public int index;
    public int value;
    public int dimension;
    public int width;
    public int height;
    public boolean fixedSize;
    public int[] slotKinds;
    public int[] slotValues;
    public int layoutKey;
}
