public class Label extends Widget {

    public short[] textWidths;
}
