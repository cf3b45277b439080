public class ImageFrame extends Frame {
}
