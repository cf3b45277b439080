public class Sheet extends Line {
}
