public class Button {
}
