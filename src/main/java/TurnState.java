public class TurnState {
}
