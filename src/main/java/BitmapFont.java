public class BitmapFont extends FontData {
}
