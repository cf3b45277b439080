public class DataSet {

    // a kerning pair: values[0] the two glyphs packed high/low, values[1] the x adjustment
    public int[] values;
}
