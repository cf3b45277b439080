public class Grid extends Board {
}
