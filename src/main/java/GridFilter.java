public class GridFilter extends Board {
}
