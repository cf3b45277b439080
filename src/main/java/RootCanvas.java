/**
 * The root of the display: the current scene and screen.
 */
public class RootCanvas {

    // The values passed are command codes (-32, -90); they go to the current core.
    public void scroll(int command) {
        GameCore.handleCommand(command, GameCore.cache.core);
    }

    public Scene scene;
}
