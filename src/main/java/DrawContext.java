public class DrawContext extends Sprite {
}
