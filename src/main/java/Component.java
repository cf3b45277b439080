public class Component extends Item {

    public Pane queue;
}
