/**
 * A Panel that only adds a SpriteList reference as its source.
 */
public class ListingPanel extends Panel {

    public SpriteList source;
}
