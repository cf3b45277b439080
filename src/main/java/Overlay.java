public class Overlay extends Tile {
}
