public class GameEvent {
}
