/**
 * One round of a game event: the player against an opponent, and the segment renderSegment draws
 * for it from startRow to endRow.
 */
public class Card {

    public Fighter player;
    public Fighter opponent;
    public short health;
    public boolean enabled;
    public boolean scored;
    public short startRow;
    public int startOffset;
    public short endRow;
    public int endOffset;
}
