/**
 * A Line subtype holding a name, raw bytes, short entries, a container line and a status.
 */
public class Record extends Line {

    public String name;
    public byte[] data;
    public short[] entries;
    public Line container;
    public int status;
}
