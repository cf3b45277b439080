public class InputSink extends Item {
}
