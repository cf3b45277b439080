public class RecordBuffer {
}
