public class Transition {
}
