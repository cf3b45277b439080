/*
 * A sprite drawn from an MIDP image; LayoutUtil.cellSheet makes fifteen of them sized CELL_SIZE.
 */
import javax.microedition.lcdui.Image;

public class ImageSprite extends Sprite {

    public Image image;
}
