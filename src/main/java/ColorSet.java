/**
 * Colors as 0xRRGGBB.
 */
public class ColorSet {

    public int[] colors = new int[8];
}
