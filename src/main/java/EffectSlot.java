/**
 * Pairs a sound Channel with a separate position value.
 */
public class EffectSlot {

    public Channel channel;
    public int position;
}
