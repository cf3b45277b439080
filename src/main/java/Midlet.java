/**
 * The application context held in GameCore.appContext.
 */
public class Midlet {

    public GameHandler handler;
    public Component mainView;
    public Scene root;
    public Settings settings;
    // Created on first use by GameCore.
    public Pool pool;
    public TextCache textCache;
    public Options options;
}
