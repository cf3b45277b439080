public class Style {
}
