/**
 * The fight shown for one card: the card and the HUD cells of both sides.
 */
public class FightData {

    public Card card;
    public short playerHealth;
    public short enemyHealth;
    public TextCell playerCell = new TextCell();
    public TextCell enemyCell = new TextCell();
}
