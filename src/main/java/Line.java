public class Line extends Item {
}
