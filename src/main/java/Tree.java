public class Tree extends Line {
}
