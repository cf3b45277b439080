public class Tile extends Line {
}
