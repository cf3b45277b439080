public class ColorSet {
}
