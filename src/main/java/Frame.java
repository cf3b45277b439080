public class Frame {
}
