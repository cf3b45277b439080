public class SpriteTable {
}
