import java.io.InputStream;

/**
 * Reads a byte source that may be split into chunks of chunkSize bytes; stream is the open chunk
 * and position the offset inside it. Mode 0 holds its data as entries, other modes count bytes.
 */
public class Cursor {

    public Cursor(int format) {
        this.format = format;
    }

    public int format;
    public int mode;
    public int count;
    public byte[][] entries;
    public int chunkSize;
    public int chunkIndex;
    public int position;
    public InputStream stream;
    // Scratch for readInt.
    public byte[] buffer = new byte[4];
    // Resource name of the chunks; chunk i is read from name + i.
    public String name;
}
