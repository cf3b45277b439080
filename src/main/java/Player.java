public class Player {
}
