public class Piece {
}
