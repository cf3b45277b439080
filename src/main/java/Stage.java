/**
 * An Item subtype adding one int score field.
 */
public class Stage extends Item {

    public int score;
}
