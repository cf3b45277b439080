public class Cell {
}
