public class Item extends Sprite {
}
