public class GameConfig {
}
