public class Renderer extends Line {

    // Bit mask of the used entries of the slot this renderer draws.
    public int slotState;
    public boolean locked;
}
