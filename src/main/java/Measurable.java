public class Measurable extends Line {

    // Origin (top-left) of the node with this key, packed like startOf.
    public int measure(int key) {
        Item c = nodeAt(key);
        if (c == null) {
            return 0;
        }
        return c.x << 16 | c.y & 0xFFFF;
    }

    // Link n runs from the centre of child n to the centre of child n + 1; points are packed
    // with x in the high 16 bits and y in the low 16.
    public int startOf(short n) {
        return centreOf(n);
    }

    public int endOf(short n) {
        return centreOf(n + 1);
    }

    public Item nodeAt(int n) {
        Item c = this.head;
        for (int i = 0; i < n && c != null; i++) {
            c = c.next;
        }
        return c;
    }

    public int centreOf(int n) {
        Item c = nodeAt(n);
        if (c == null) {
            return 0;
        }
        short cx = (short) (c.x + c.width / 2);
        short cy = (short) (c.y + c.height / 2);
        return cx << 16 | cy & 0xFFFF;
    }
}
