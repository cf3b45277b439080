import java.io.IOException;
import java.io.InputStream;

// Reads one archive entry, a resource file of the jar, byte by byte.
public class InputReader {

    public void open(String name) {
        close();
        input = getClass().getResourceAsStream(name);
    }

    public void close() {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
            }
            input = null;
        }
    }

    // The next byte, or -1 at the end of the entry.
    public int read() {
        try {
            return input.read();
        } catch (IOException e) {
            return -1;
        }
    }

    // A big-endian short.
    public short readShort() {
        int high = read();
        int low = read();
        return (short) (high << 8 | low & 0xff);
    }

    public void skip(int count) {
        try {
            while (count > 0) {
                long skipped = input.skip(count);
                if (skipped <= 0) {
                    return;
                }
                count -= (int) skipped;
            }
        } catch (IOException e) {
        }
    }

    public InputStream input;
}
