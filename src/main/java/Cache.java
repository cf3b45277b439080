/**
 * GameCore.cache: the current session, canvas and core, and shared UI objects.
 */
public class Cache {

    public Session session;
    public RootCanvas canvas;
    public GameCore core;
    public InputHandler input;
    public Profile progress;
    public Style resultStyle;
    public Command backCommand;
}
