public class Text {

    public Text(String value, int kind) {
        this.kind = kind;
        chars = new short[value.length()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (short) value.charAt(i);
        }
    }

    public Text(short[] chars, int kind) {
        this.kind = kind;
        this.chars = chars;
    }

    public short[] chars;
    public int kind;
    // a Text used as a list of cells (see GameCore.collectPaths)
    public short[] items;
    public int size;
}
