public class Selector extends Item {
}
