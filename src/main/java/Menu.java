public class Menu {
}
