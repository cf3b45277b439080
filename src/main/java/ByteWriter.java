public class ByteWriter {
}
