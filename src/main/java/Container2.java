public class Container2 extends Line {

    public int bits;
}
