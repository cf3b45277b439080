public class Action {
}
