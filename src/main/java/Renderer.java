public class Renderer extends Line {
}
