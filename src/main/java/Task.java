import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A tagged object stream read by GameCore.readValue. Objects read inline fill values in order;
 * back-references resolve first into the parents' exports, then into values.
 */
public class Task {

    public Task(byte[] data) {
        this.data = data;
        this.stream = new ByteArrayInputStream(data);
        // The data starts with the number of value slots; the objects follow, each led by its
        // kind byte, and nested objects take the slots after their parent's.
        this.valueCount = GameCore.readShort(this);
        this.values = new Object[this.valueCount];
        while (this.count < this.valueCount) {
            GameCore.readValue((byte) 0, true, false, this);
        }
        // Marks the raw data after the objects (a level's grid), which a cached task gives again.
        this.stream.mark(0);
    }

    // Reads objects from stream into values (a resource's table) as GameCore.loadResource asks.
    public Task(Object[] values, InputStream stream) {
        this.values = values;
        this.valueCount = values.length;
        this.stream = stream;
    }

    public byte[] data;
    public InputStream stream;
    // Slot for the next inline object; valueCount is the number of slots values holds.
    public int count;
    public int valueCount;
    public Object[] values;
    public Task[] parents;
    public int parentCount;
    public Object[] exports;
    public int exportCount;
    // Result handed to a waiting task by GameCore.resumeTask.
    public boolean result;
    public boolean waiting;
}
