public class Resource {

    public Archive archive;
    public int entryIndex;
    // 0 idle, 1 to 4 loading steps, 2 waiting on the header, 6 loaded
    public byte state;
    public InputReader stream;
    public int objectCount;
    public Object[] objects;
    public int tableSize;
    public Object[] table;
    public int tableIndex;
    public int readPos;
    public int loadedCount;
    // the records being read while the resource loads
    public Task task;
    // a resident resource is never unloaded
    public boolean resident;
}
