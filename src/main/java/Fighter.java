/**
 * One side of a card: stats[0] is experience and stats[3] the figure shown beside it.
 */
public class Fighter {

    public int[] stats;
    public short level;
    public short score;
    public short health;
    public int length;
    public int reward;
}
