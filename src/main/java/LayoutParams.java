/**
 * Parameters of an indicator (type, speed, icon, label, listener), also saved with a cell: six
 * values, two options and three extra bytes, in the order GameCore.writeCell stores them.
 */
public class LayoutParams {

    public int type;
    public short speed;
    public Item icon;
    public Label label;
    public Listener listener;
    public int value1;
    public int value2;
    public int value3;
    public int value4;
    public int value5;
    public int value6;
    public boolean option1;
    public boolean option2;
    // Set once the values have been read back.
    public boolean loaded;
    public byte[] extra = new byte[3];
}
