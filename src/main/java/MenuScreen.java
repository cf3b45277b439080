public class MenuScreen {
}
