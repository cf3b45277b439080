public class GameHandler {
}
