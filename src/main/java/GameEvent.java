/**
 * A game event played over its cards in turn; current is the index of the card in play.
 */
public class GameEvent {

    /**
     * Set in flags once the final round is closed.
     */
    public static final int FINISHED = 1;

    public Card[] cards;
    public int current;
    public int target;
    public boolean versus;
    public boolean bluff;
    public byte phase;
    public int flags;
    public TextBuffer title;
    public TextBuffer message;
}
