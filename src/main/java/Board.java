public class Board extends Tree {
}
