public class RecordReader extends Cursor {
}
