/**
 * A cursor over one record of a record store; hasMore tells whether data is left to read.
 */
public class RecordReader extends Cursor {

    public RecordReader() {
        super(0);
    }

    public boolean hasMore;
}
