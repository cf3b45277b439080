public class Widget extends Line {
}
