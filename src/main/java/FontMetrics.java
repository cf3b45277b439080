public class FontMetrics {

    /**
     * values[0] ascent, values[1] descent, values[2] leading: a line takes their sum, and the
     * leading is left out under the last line.
     */
    public int[] values;
}
