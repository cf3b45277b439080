/**
 * Places the round board on the 176 by 176 screen: a cell of ring r and sector s (of 42) stands
 * r * 14 pixels out from the centre (88, 88) at s / 42 of a turn; a cell is a point, so its
 * origin is its centre.
 */
public class DefaultMeasurable extends Measurable {

    public int measure(int key) {
        double angle = Toolkit.sectorOf((short) key) * Math.PI / 21;
        int radius = GameCore.ringOf((short) key) * 14;
        return Toolkit.pack((short) (88 + radius * Math.sin(angle)), (short) (88 - radius * Math.cos(angle)));
    }

    public int centreOf(int n) {
        return measure(n);
    }
}
