/*
 * Tests GameCore.handleCommand and menu choices, using the shared core that StartTest.start brings
 * up. Before each test the core is attached to the session and command -81 runs, after which the
 * tests expect panel -32 to be active. After each test, the config fields and pending match that
 * tests change are reset, both stored games are deleted, and -81 runs again. run sends a code to
 * the cached core and returns whether it was handled. The tests cover panel navigation, sound and
 * vibration toggles, storing and reading back a match, starting games, stopping and exiting, and
 * the back key inside a game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.*;

public class CommandTest {

    GameCore core;
    Session session;

    @Before
    public void startAndShowMenu() throws Exception {
        StartTest.start();
        core = GameCore.cache.core;
        session = GameCore.session;
        session.core = core;
        GameCore.handleCommand(-81, core);
    }

    @After
    public void backToMenu() {
        session.core = core;
        session.config.type = 0;
        session.config.fixedSize = false;
        session.config.slotKinds = new int[] {1, 2, 0, 0};
        GameCore.pendingMatch = null;
        UiManager.remove("game0");
        UiManager.remove("game1");
        GameCore.handleCommand(-81, core);
    }

    static boolean run(int code) {
        // Returns false for a code the core does not handle, as unknownCodeIsNotHandled shows for
        // -999 and 7.
        return GameCore.handleCommand(code, GameCore.cache.core);
    }

    @Test
    public void panelNavigation() {
        MenuScreen screen = core.menuScreen;
        assertEquals(4, screen.panels.size());
        // Flag bit 8 is clear on the first panel and set on the fourth.
        assertEquals(0, ((Panel) screen.panels.elementAt(0)).flags & 8);
        assertEquals(8, ((Panel) screen.panels.elementAt(3)).flags & 8);
        assertTrue(run(-124));
        assertEquals(-124, GameCore.activePanel.id);
        assertTrue(run(-90));
        assertEquals(-32, GameCore.activePanel.id);
        assertTrue(run(-95));
        assertEquals(-55, GameCore.activePanel.id);
        assertTrue(run(-85));
        assertEquals(-32, GameCore.activePanel.id);
        // -92 empties the screen's panels and activates panel -33. While there, -85 followed by
        // -95 leaves -33 active.
        assertTrue(run(-92));
        assertEquals(0, screen.panels.size());
        assertEquals(-33, GameCore.activePanel.id);
        assertTrue(run(-85));
        assertTrue(run(-95));
        assertEquals(-33, GameCore.activePanel.id);
        assertTrue(run(-91));
        assertEquals(-32, GameCore.activePanel.id);
        assertTrue(run(-70));
        assertEquals(0, screen.panels.size());
        GameStats metrics = GameCore.profile.metrics;
        // Swapping in a GameStats whose totals is {1} makes -96 add a fifth panel, -55. The
        // original metrics are restored straight after the call.
        GameCore.profile.metrics = new GameStats();
        GameCore.profile.metrics.totals = new short[] {1};
        assertTrue(run(-96));
        GameCore.profile.metrics = metrics;
        assertEquals(5, screen.panels.size());
        assertEquals(-55, ((Panel) screen.panels.elementAt(4)).id);
        assertTrue(run(-94));
        assertEquals(4, screen.panels.size());
        // -125 detaches the core from the session, returns to panel -32 and keeps four panels.
        assertTrue(run(-125));
        assertNull(session.core);
        assertEquals(-32, GameCore.activePanel.id);
        assertEquals(4, screen.panels.size());
    }

    @Test
    public void unknownCodeIsNotHandled() {
        assertFalse(run(-999));
        assertFalse(run(7));
        assertEquals(-32, GameCore.activePanel.id);
    }

    /**
     * Stands in as the player's handle: getControl returns this object for any type, and level
     * records the last setLevel, staying -1 until one is made.
     */
    static class Volume implements Controllable, VolumeControl {
        int level = -1;
        public Control[] getControls() { return new Control[] {this}; }
        public Control getControl(String type) { return this; }
        public void setMute(boolean mute) { }
        public boolean isMuted() { return false; }
        public int setLevel(int level) { return this.level = level; }
        public int getLevel() { return level; }
    }

    @Test
    public void soundAndVibration() {
        Sound sound = new Sound();
        sound.volume = 256;
        sound.player = new Player();
        Volume volume = new Volume();
        sound.player.handle = volume;
        // -78 and -79 switch vibration on and off. -72 and -71 switch sound, and applyVolume then
        // reads the switch.
        StartTest.choose(-31);
        StartTest.choose(-78);
        assertTrue(GameCore.vibrationOn);
        StartTest.choose(-79);
        assertFalse(GameCore.vibrationOn);
        StartTest.choose(-72);
        GameCore.applyVolume(sound);
        assertEquals(0, volume.level);
        StartTest.choose(-71);
        assertTrue(GameCore.soundOn);
        // With sound on and a sound volume of 256, applyVolume sets the control's level to 100.
        // With sound off it sets 0.
        GameCore.applyVolume(sound);
        assertEquals(100, volume.level);
    }

    @Test
    public void storedMatches() {
        GameConfig config = session.config;
        config.type = 1;
        config.fixedSize = true;
        // Deleting the config's record first makes -88 build a fresh match instead of reading a
        // stored one.
        UiManager.remove(GameCore.recordName(config));
        config.slotKinds = new int[] {1, 0, 2, 5};
        assertTrue(run(-88));
        Match fresh = GameCore.pendingMatch;
        // Slot kinds {1, 0, 2, 5} give three slots. Slot 0 gets index 2 and slot 2 gets index 0.
        assertEquals(3, fresh.slots.length);
        assertEquals(2, fresh.slots[0].index);
        assertEquals(0, fresh.slots[2].index);
        assertEquals(-33, GameCore.activePanel.id);
        StartTest.choose(-9);
        assertEquals(2, fresh.phase);
        fresh.origin = 4;
        fresh.current = 2;
        fresh.row = 3;
        fresh.column = 5;
        fresh.locked = true;
        config.state = 0;
        // -89 stores the match under the config's record and detaches the core. isValid then
        // reports the record as present.
        assertTrue(run(-89));
        assertNull(session.core);
        assertEquals(-32, GameCore.activePanel.id);
        assertTrue(UiManager.isValid(config));
        assertTrue(run(-86));
        Match read = GameCore.pendingMatch;
        // -86 reads the match back as a new object with the fields set above, and flipped stays
        // false.
        assertNotSame(fresh, read);
        assertEquals(4, read.origin);
        assertEquals(2, read.current);
        assertEquals(2, read.phase);
        assertEquals(3, read.row);
        assertEquals(5, read.column);
        assertFalse(read.flipped);
        assertTrue(read.locked);
    }

    Grid startFromMenu(int code, int type) {
        // Both stored games are deleted so that the menu choice starts a game instead of opening
        // panel -41. The grid is captured before -89 stops the game.
        UiManager.remove("game0");
        UiManager.remove("game1");
        StartTest.choose(code);
        assertEquals(type, session.config.type);
        assertSame(session.cells, GameCore.activeGame);
        Grid grid = GameCore.activeGame.grid;
        assertTrue(run(-89));
        return grid;
    }

    @Test
    public void newGameFromTheMenu() {
        GameConfig config = session.config;
        Grid grid = startFromMenu(-1, 0);
        assertEquals(6, grid.columns);
        assertEquals(6, grid.rows);
        assertEquals(3, grid.shape);
        Layout layout = UiManager.getLayout(config.layoutKey);
        // The layout changes are seen by -10, which takes its 8x7 grid from them, but not by -4,
        // which sets fixedSize and keeps 6 columns.
        layout.columns = 8;
        layout.rows = 7;
        grid = startFromMenu(-10, 1);
        assertEquals(8, grid.columns);
        assertEquals(7, grid.rows);
        assertEquals(1, grid.shape);
        assertFalse(config.fixedSize);
        grid = startFromMenu(-4, 1);
        assertTrue(config.fixedSize);
        assertEquals(6, grid.columns);
        assertEquals(1, grid.shape);
        // Unloading drops the edited layout so later tests do not see 8x7.
        UiManager.unloadLayout(config.layoutKey);
        config.fixedSize = false;
        // A saved game of the config leads to panel -41; -18 there drops it and starts anew.
        LayoutUtil.saveRecord("game0", new byte[12], 12, true);
        StartTest.choose(-1);
        assertEquals(-41, GameCore.activePanel.id);
        StartTest.choose(-18);
        assertFalse(UiManager.isValid(config));
        assertEquals(3, GameCore.activeGame.grid.shape);
        assertTrue(run(-89));
    }

    @Test
    public void stopAndExit() throws Exception {
        session.host.focus = new Node();
        // -84 clears the host's focus.
        assertTrue(run(-84));
        assertNull(session.host.focus);
        assertTrue(run(-124));
        // -22 from panel -124 returns to -32 and detaches the core. -87 detaches it as well.
        assertTrue(run(-22));
        assertEquals(-32, GameCore.activePanel.id);
        assertNull(session.core);
        session.core = core;
        assertTrue(run(-87));
        assertNull(session.core);
        trivialpursuitume app = GameCore.app;
        trivialpursuitume other = new trivialpursuitume();
        // -14 sets exiting on whatever object is in GameCore.app. A spare one is put there, so the
        // shared app's exiting stays false, as the last assertion checks.
        GameCore.app = other;
        try {
            session.core = core;
            assertTrue(run(-14));
            assertTrue(other.exiting);
            assertNull(session.core);
        } finally {
            GameCore.app = app;
            // The emulator's current MIDlet goes back to the shared one, whose resources the
            // other test classes load.
            org.microemu.MIDletBridge.setCurrentMIDlet(app);
        }
        assertFalse(app.exiting);
    }

    @Test
    public void theBackKeyInAGameOpensItsPanelWhoseEntriesGoOnKeepOrStopTheGame() throws Exception {
        // The whole game run happens while holding the lock on GameCore.class.
        synchronized (GameCore.class) {
            try {
                StartTest.choose(-1);
                Menu menu = GameCore.game.menu;
                int state = menu.selected;
                // Key code -7 opens panel -124 over the running game. -90 hides it, and the game's
                // menu selection is unchanged.
                GameCore.canvas.keyPressed(-7);
                assertEquals(-124, GameCore.activePanel.id);
                StartTest.choose(-90);
                assertFalse(GameCore.activePanel.visible);
                assertEquals(state, menu.selected);
                GameCore.canvas.keyPressed(-7);
                StartTest.choose(-89);
                assertEquals(-32, GameCore.activePanel.id);
                assertNull(session.core);
                // The game stopped by -89 was stored, so choosing a new game now opens panel -41.
                // -18 there starts anew and reattaches the core.
                StartTest.choose(-1);
                assertEquals(-41, GameCore.activePanel.id);
                StartTest.choose(-18);
                assertSame(core, session.core);
                GameCore.canvas.keyPressed(-7);
                StartTest.choose(-22);
                assertEquals(-32, GameCore.activePanel.id);
                assertNull(session.core);
            } finally {
                // Clears the static game references so that the next test does not find this game.
                GameCore.game = null;
                GameCore.activeGame = null;
            }
        }
    }
}
