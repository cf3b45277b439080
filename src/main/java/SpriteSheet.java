public class SpriteSheet {
}
