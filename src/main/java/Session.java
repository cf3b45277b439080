public class Session extends Settings {
}
