public class Element extends Widget {

    // The state this element was last drawn in; compared with state to see if it needs redrawing.
    public byte renderedState;
}
