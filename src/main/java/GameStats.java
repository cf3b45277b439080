/**
 * A slot's results: six-place hits and totals arrays, and value, which keyOf reads as a short key.
 */
public class GameStats {

    public int kind;
    public short[] hits;
    public short[] totals;
    public int value;
    public Cell cell;
    public int[] extra;
    public int[] stats;
    public int[] state;
    public int[] bests;
    public int[] slotSizes;
}
