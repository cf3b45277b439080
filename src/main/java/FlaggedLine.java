/**
 * A Line that carries one extra int field of bits.
 */
public class FlaggedLine extends Line {

    public int bits;
}
