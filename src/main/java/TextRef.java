/**
 * Holds text as short code units in content with a kind; both constructors leave content non-null.
 */
public class TextRef {

    public TextRef(int kind) {
        this.kind = kind;
        content = new short[0];
    }

    public TextRef(String value, int kind) {
        this.kind = kind;
        // A null string gives an empty array, as the kind-only constructor does.
        if (value == null) {
            content = new short[0];
        } else {
            content = new short[value.length()];
            for (int i = 0; i < content.length; i++) {
                content[i] = (short) value.charAt(i);
            }
        }
    }

    public short[] content;
    public int kind;
}
