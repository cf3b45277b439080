import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {

    // Starts the MIDlet as the README does, in this JVM; every test class shares the one start.
    static synchronized void start() throws Exception {
        if (GameCore.app == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "trivialpursuitume"});
            for (int i = 0; i < 200 && (GameCore.activePanel == null || GameCore.app.startTime == -1); i++) {
                Thread.sleep(50);
            }
        }
    }

    static void press(int gameAction) {
        GameCore.canvas.keyPressed(GameCore.canvas.getKeyCode(gameAction));
    }

    // Moves the shown panel's selection to the entry with this command code and fires it.
    static void choose(int command) {
        Panel panel = GameCore.activePanel;
        for (int i = 0; i < panel.count && panel.items[panel.selected].id != command; i++) {
            press(Canvas.DOWN);
        }
        assertEquals(command, panel.items[panel.selected].id);
        press(Canvas.FIRE);
    }

    @Test
    public void startShowsTheMainMenuAndKeysReachTheCommands() throws Exception {
        start();
        GameCore.handleCommand(-81, GameCore.cache.core);
        assertEquals(-32, GameCore.activePanel.id);
        assertTrue(GameCore.app.startTime > 0);
        choose(-31);
        assertEquals(-31, GameCore.activePanel.id);
        choose(-72);
        assertEquals(false, GameCore.soundOn);
        choose(-71);
        assertEquals(true, GameCore.soundOn);
        choose(-81);
        assertEquals(-32, GameCore.activePanel.id);
    }
}
