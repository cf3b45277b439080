/**
 * A queued job: a key job carries its keys, a task job its owner and the count and offset of the
 * range it covers.
 */
public class Job {

    public Job() {
        this.keys = new int[5];
    }

    public int[] keys;
    public Object owner;
    public int count;
    public int offset;
}
