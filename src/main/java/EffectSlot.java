public class EffectSlot {
}
