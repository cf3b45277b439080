public class MenuOptions {
}
