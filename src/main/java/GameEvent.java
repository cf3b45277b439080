/**
 * A game event played over its cards in turn; current is the index of the card in play.
 */
public class GameEvent {

    /**
     * Set in flags once the final round is closed.
     */
    public static final int FINISHED = 1;

    // One card per player, each with its player and opponent sides (four stats).
    public GameEvent(int count) {
        cards = new Card[count];
        for (int i = 0; i < count; i++) {
            cards[i] = new Card();
            cards[i].player = new Fighter();
            cards[i].player.stats = new int[4];
            cards[i].opponent = new Fighter();
            cards[i].opponent.stats = new int[4];
        }
    }

    public Card[] cards;
    public int current;
    public int target;
    public boolean versus;
    public boolean bluff;
    public byte phase;
    public int flags;
    // the finished event's line on the result panel, to which layoutBlock appends
    public TextBuffer title = new TextBuffer(1, 0, 2);
    // opcode 0 appends to it before opcode 16 first sets it from the session's info
    public TextBuffer message = new TextBuffer(1, 0, 2);
}
