public class TextCell {
}
