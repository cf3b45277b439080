public class Sprite {
}
