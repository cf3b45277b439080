/**
 * Holds a single int field, moreGames, with no behaviour of its own.
 */
public class MenuOptions {

    public int moreGames;
}
