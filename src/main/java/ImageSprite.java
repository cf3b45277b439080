public class ImageSprite extends Sprite {
}
