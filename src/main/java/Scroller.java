public class Scroller extends Container {

    // The start point is the top-left of the children; the end point is how far the children
    // reach past the scroller's own size.
    public int startX() {
        int min = 0;
        for (Item c = this.head; c != null; c = c.next) {
            if (c == this.head || c.x < min) {
                min = c.x;
            }
        }
        return min;
    }

    public int startY() {
        int min = 0;
        for (Item c = this.head; c != null; c = c.next) {
            if (c == this.head || c.y < min) {
                min = c.y;
            }
        }
        return min;
    }

    public int endX() {
        int max = 0;
        for (Item c = this.head; c != null; c = c.next) {
            if (c.x + c.width > max) {
                max = c.x + c.width;
            }
        }
        return max - this.width;
    }

    public int endY() {
        int max = 0;
        for (Item c = this.head; c != null; c = c.next) {
            if (c.y + c.height > max) {
                max = c.y + c.height;
            }
        }
        return max - this.height;
    }
}
