public class Listener {
}
