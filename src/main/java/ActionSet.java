public class ActionSet {
}
