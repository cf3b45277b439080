/**
 * A group of views: the painters by id, made on first use by GameEngine.createPainter, and the
 * screens that close with their slot.
 */
public class Group {

    public View[] painters = new View[2];
    public Screen[] screens;
}
