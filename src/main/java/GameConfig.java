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
    // The four player slots; kind 0 leaves a slot empty. A new config has one player in slot 0.
    public int[] slotKinds = {1, 0, 0, 0};
    public int[] slotValues = new int[4];
    public int layoutKey;
}
