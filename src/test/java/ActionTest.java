/*
 * Tests GameCore's key and action handling on a live game's menu, and its scoring, metrics and
 * save helpers on hand-built objects. Game tests hold the GameCore class lock and start a game
 * through StartTest.start, command -81, removal of the "game0" and "game1" stores and
 * StartTest.choose. They then move menu.selected with select and either press keys or call
 * handleAction directly. Each one restores the shared static state it changed in a finally block
 * and calls endGame, so the next test starts from the same menu. Private GameCore methods such as
 * recordResult and writeMetrics are reached through call.
 */
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import static org.junit.Assert.*;

public class ActionTest {

    /**
     * Looks up a method declared on GameCore itself by name and exact parameter types, and lifts
     * access checks so private ones can run. The null receiver means only static methods work, and
     * an exception thrown inside arrives wrapped in InvocationTargetException.
     */
    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = GameCore.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    // Starts a classic game from the main menu; the caller holds the GameCore lock.
    static Cell startGame() throws Exception {
        // -1 is the default choice; the grid-board test passes -10 instead.
        return startGame(-1);
    }

    static Cell startGame(int command) throws Exception {
        StartTest.start();
        GameCore.handleCommand(-81, GameCore.cache.core);
        // UiManager.remove ignores a missing store, so both deletes are harmless on a fresh run.
        // They run before choose, so no saved game from an earlier test exists when the choice is
        // made.
        UiManager.remove("game0");
        UiManager.remove("game1");
        StartTest.choose(command);
        // The game is read from activeGame after choose returns, not from anything choose hands
        // back.
        return GameCore.activeGame;
    }

    // Selects the instruction of this kind; its type is the kind.
    static LayoutUtil select(int kind, Menu menu) {
        // The loop has no bound: it skips null slots and stops at the first item of the kind, so
        // the kind must be present or the index runs off the array and throws. menu.selected is
        // left on that item, which is the one later key presses act on.
        for (menu.selected = 0; menu.items[menu.selected] == null || menu.items[menu.selected].kind != kind; menu.selected++) {
        }
        // Tests set entry.type to other values and rely on type equalling kind to put it back.
        assertEquals(kind, menu.items[menu.selected].type);
        return menu.items[menu.selected];
    }

    static void endGame() {
        // The game is left first. The statics are then cleared by hand so the next startGame
        // cannot see this game or its scene, and -81 is sent again as startGame does.
        GameCore.handleCommand(-89, GameCore.cache.core);
        GameCore.game = null;
        GameCore.activeGame = null;
        GameCore.getRootCanvas().scene = null;
        GameCore.handleCommand(-81, GameCore.cache.core);
    }

    @Test
    public void keysInAStartedGameReachTheMenu() throws Exception {
        // The lock keeps the MIDlet's run loop, which steps the game's list under the same lock,
        // from acting between the presses below.
        synchronized (GameCore.class) {
            Cell game = startGame();
            try {
                Menu menu = game.menu;
                LayoutUtil entry = select(0, menu);
                StartTest.press(Canvas.FIRE);
                // FIRE on a kind 0 entry does not mark the menu handled.
                assertFalse(menu.handled);
                // RIGHT (action 4) activates the entry and marks the menu handled; the other
                // arrows step the chosen path (BoardTest).
                StartTest.press(Canvas.RIGHT);
                assertEquals(1, entry.state);
                assertTrue(menu.handled);
            } finally {
                // In finally, so a failed assertion still leaves no game running for the next
                // test.
                endGame();
            }
        }
    }

    @Test
    public void menuActionRules() throws Exception {
        synchronized (GameCore.class) {
            Cell game = startGame();
            Menu menu = game.menu;
            // The entry at the selection startGame left; its type and state are put back in
            // finally.
            LayoutUtil entry = menu.items[menu.selected];
            try {
                game.options.locked = false;
                menu.open = false;
                // With the menu closed, action 4 is refused and the entry's state stays 0, even
                // though the option list is unlocked.
                assertFalse(GameCore.handleAction(4, menu));
                assertEquals(0, entry.state);
                menu.open = true;
                // States 8/9 lock the option list and finish state 8 only while channel 20 is on.
                int state = menu.selected;
                menu.selected = 9;
                // With channel 20 off, action 1 on index 9 leaves the list unlocked.
                GameCore.handleAction(1, menu);
                assertFalse(game.options.locked);
                LayoutUtil.channels[20].enabled = true;
                GameCore.handleAction(1, menu);
                assertTrue(game.options.locked);
                // The finish shows as operand 1 on item 8.
                assertEquals(1, menu.items[8].operand);
                game.options.locked = false;
                game.options.level = 5;
                // With the list unlocked again and level 5, action 0 still locks the list and
                // resets pendingIndex to 0.
                GameCore.handleAction(0, menu);
                assertEquals(0, game.pendingIndex);
                assertTrue(game.options.locked);
                // Turned off here and again in finally, so later steps and tests see the channel
                // off.
                LayoutUtil.channels[20].enabled = false;
                menu.selected = state;
                // A blocked entry or a finished game is not activated.
                entry.type = 0;
                game.entries[game.index].blocked = true;
                // With type 0, a blocked entry at game.index and then the finished flag each make
                // action 4 return false, and the state stays 0 through both.
                assertFalse(GameCore.handleAction(4, menu));
                game.entries[game.index].blocked = false;
                GameCore.finished = true;
                assertFalse(GameCore.handleAction(4, menu));
                GameCore.finished = false;
                assertEquals(0, entry.state);
                // Type 9 stores the action and moves only on 0 to 3; 5 and 9 yield code 1.
                entry.type = 9;
                assertTrue(GameCore.handleAction(3, menu));
                assertEquals(3, GameCore.lastAction);
                // Action 3 returns true, records 3 in lastAction and leaves position at 1.
                assertEquals(1, entry.position);
                // Action 7 lies outside 0 to 3: it returns false, yet lastAction still becomes 7.
                assertFalse(GameCore.handleAction(7, menu));
                assertEquals(7, GameCore.lastAction);
                // Cleared first, so a true flag afterwards can only come from action 9.
                menu.handled = false;
                assertTrue(GameCore.handleAction(9, menu));
                assertTrue(menu.handled);
                // handled only turns on.
                GameCore.handleAction(3, menu);
                assertTrue(menu.handled);
                // Type 28 answers what confirm answers: 2 (not handled) for a locked list.
                entry.type = 28;
                // The list is still locked from the action 0 step above, so action 4 returns
                // false.
                assertFalse(GameCore.handleAction(4, menu));
                // An action 5 that no type used runs the back command and counts as handled.
                assertTrue(GameCore.handleAction(5, menu));
                // Types 1/21 report action 4 handled even when page 12 is not loaded.
                entry.type = 21;
                assertTrue(GameCore.handleAction(4, menu));
                // Action 3 is not one that type 21 reports, so it returns false.
                assertFalse(GameCore.handleAction(3, menu));
            } finally {
                // Restores what the test changed on shared objects before endGame, in case an
                // assertion failed midway.
                entry.type = entry.kind;
                entry.state = 0;
                game.options.locked = false;
                GameCore.finished = false;
                LayoutUtil.channels[20].enabled = false;
                endGame();
            }
        }
    }

    @Test
    public void soundAnswerAndPageTypesInAStartedGame() throws Exception {
        synchronized (GameCore.class) {
            Menu menu = startGame().menu;
            Session state = GameCore.getActiveState();
            // Flags are saved for the finally block; the sound is the one in the root canvas's
            // scene.
            int flags = state.flags;
            Sound sound = LayoutUtil.getScene(GameCore.getRootCanvas()).sound;
            try {
                // Types 14 and 22 hide the sound and set the entry's settings bit; 27 marks handled.
                sound.id = 12;
                // The sound starts visible so that the press hiding it can be seen.
                sound.visible = true;
                // Setting bit n expects flag 1 << n: bit 2 gives 4 and, below, bit 3 gives 8.
                select(14, menu).bit = 2;
                StartTest.press(Canvas.RIGHT);
                assertFalse(sound.visible);
                assertEquals(4, state.flags & 4);
                select(22, menu).bit = 3;
                StartTest.press(Canvas.RIGHT);
                assertEquals(8, state.flags & 8);
                select(27, menu);
                StartTest.press(Canvas.RIGHT);
                assertTrue(menu.handled);
                // Type 4: FIRE (action 7) picks option 1 and confirms it; with no effect target
                // the answer is wrong against a false answer flag.
                LayoutUtil answer = select(4, menu);
                // matched starts true so that the confirm's false result shows as a change.
                answer.matched = true;
                StartTest.press(Canvas.FIRE);
                assertEquals(1, GameCore.activeGame.options.selected);
                // The current effect's index follows the picked option 1.
                assertEquals(1, LayoutUtil.currentEffect().index);
                assertFalse(answer.matched);
                // Type 21 shows page 12 on the root's command bar and starts transition 13.
                GameCore.actorList[12].label = "p";
                select(21, menu);
                StartTest.press(Canvas.RIGHT);
                // After the press the root is the root canvas's scene, its command bar carries
                // actor 12's label, and transition 13 is current.
                assertSame(GameCore.getRootCanvas().scene, GameCore.appContext.root);
                assertEquals("p", GameCore.appContext.root.commandBar.label);
                assertEquals(13, LayoutUtil.currentTransition().id);
            } finally {
                // Flags are restored before the game is ended.
                state.flags = flags;
                endGame();
            }
        }
    }

    @Test
    public void soundAndAnswerTypesOnTheGridBoard() throws Exception {
        synchronized (GameCore.class) {
            // Choice -10 gives the board on which types 5, 17 and 26 are tried.
            Menu menu = startGame(-10).menu;
            Session state = GameCore.getActiveState();
            int flags = state.flags;
            Sound sound = LayoutUtil.getScene(GameCore.getRootCanvas()).sound;
            try {
                // Type 5 needs the sound itself visible, type 17 the sound's track.
                sound.visible = true;
                select(5, menu).bit = 4;
                // Bit 4 expects flag 16; the press also hides the sound.
                StartTest.press(Canvas.RIGHT);
                assertFalse(sound.visible);
                assertEquals(16, state.flags & 16);
                state.flags &= ~16;
                // With the sound now hidden, a second press after clearing bit 16 leaves that bit
                // clear.
                StartTest.press(Canvas.RIGHT);
                assertEquals(0, state.flags & 16);
                // Type 17 looks at the track instead, so it acts although the sound itself stays
                // hidden; bit 5 gives 32.
                sound.track.visible = true;
                select(17, menu).bit = 5;
                StartTest.press(Canvas.RIGHT);
                assertEquals(32, state.flags & 32);
                // Type 26 answers like 4: FIRE picks option 1, confirms and marks handled.
                GameCore.activeGame.options.selected = 0;
                select(26, menu);
                StartTest.press(Canvas.FIRE);
                assertEquals(1, GameCore.activeGame.options.selected);
                assertTrue(menu.handled);
            } finally {
                state.flags = flags;
                // Selection goes back to 0 as well, since the press moved it.
                GameCore.activeGame.options.selected = 0;
                endGame();
            }
        }
    }

    static Participant participant(int[] values) {
        // Builds only the parts recordAttempt is seen to touch: six used-slot flags and six tally
        // counts, one per slot index, so attempt.slot must lie from 0 to 5 here.
        Participant p = new Participant();
        p.values = values;
        p.usedSlots = new boolean[6];
        p.display = new Display();
        p.display.peer = new Display();
        p.display.marker = new Item();
        p.marker = new Status();
        p.statistics = new Statistics();
        p.statistics.records = new Scoreboard[] {new Scoreboard()};
        p.statistics.records[0].tally = new Counter();
        p.statistics.records[0].tally.counts = new int[6];
        return p;
    }

    @Test
    public void attemptsAreScoredAndCounted() throws Exception {
        StartTest.start();
        // Session participants and turn are swapped for two fresh participants and restored in
        // finally; turn 0 sits at index 0.
        Participant[] saved = GameCore.session.participants;
        int turn = GameCore.session.turn;
        Participant local = participant(new int[] {4});
        Participant other = participant(new int[] {4});
        GameCore.session.participants = new Participant[] {local, other};
        GameCore.session.turn = 0;
        try {
            Attempt attempt = new Attempt();
            // Kind 1 with target 4, matching each participant's single value 4, on slot 2.
            attempt.kind = 1;
            attempt.participants = GameCore.session.participants;
            attempt.target = 4;
            attempt.slot = 2;
            attempt.state = new Entry();
            // With current not set, success gives outcome 1 and 3 points on both the attempt and
            // local. It also sets special on the attempt and on local's peer display, marker state
            // 1 and one count in slot 2's tally.
            GameCore.recordAttempt(true, attempt);
            assertEquals(1, attempt.outcome);
            assertEquals(3, attempt.points);
            assertEquals(3, local.points);
            assertTrue(attempt.special);
            assertTrue(local.display.peer.special);
            assertEquals(1, local.marker.state);
            assertEquals(1, local.statistics.records[0].tally.counts[2]);
            // A failed attempt scores 1; a used slot denies the special flag; index 1 leaves the
            // peer alone but still counts in the local participant's record.
            other.usedSlots[2] = true;
            attempt.current = 1;
            attempt.special = false;
            // Failure with current 1 gives outcome 2, scores other 1 point and leaves other's
            // marker inactive.
            GameCore.recordAttempt(false, attempt);
            assertEquals(2, attempt.outcome);
            assertEquals(1, other.points);
            assertFalse(other.marker.active);
            // Success with current 1: slot 2 is used by other, so special stays false, and local's
            // peer keeps special from the first attempt.
            GameCore.recordAttempt(true, attempt);
            assertFalse(attempt.special);
            assertTrue(local.display.peer.special);
            // Local's slot 2 count went 1, 2, 3 over the three attempts, so the two with current 1
            // counted for local too.
            assertEquals(3, local.statistics.records[0].tally.counts[2]);
            // Other kinds get the outcome only.
            attempt.kind = 0;
            // points is reset to 0 so that the unchanged value shows kind 0 adds none.
            attempt.points = 0;
            GameCore.recordAttempt(false, attempt);
            assertEquals(2, attempt.outcome);
            assertEquals(0, attempt.points);
        } finally {
            GameCore.session.participants = saved;
            GameCore.session.turn = turn;
        }
    }

    @Test
    public void metricsStreaksAndRatios() throws Exception {
        GameStats m = new GameStats();
        m.stats = new int[4];
        // recordResult is private, so it goes through call with its exact parameter types.
        Class[] rr = {boolean.class, boolean.class, GameStats.class};
        call("recordResult", rr, new Object[] {true, true, m});
        call("recordResult", rr, new Object[] {false, true, m});
        call("recordResult", rr, new Object[] {true, false, m});
        call("recordResult", rr, new Object[] {true, true, m});
        // The expected array is the state after these four calls, in this order, starting from all
        // zeros; index 0 stays 0.
        assertArrayEquals(new int[] {0, 3, 1, 2}, m.stats);
        m.hits = new short[] {0, 0, 3, 0, 1, 0};
        m.totals = new short[] {0, 0, 4, 0, 2, 0};
        // Slot 2 has 3 hits in 4 and slot 4 has 1 in 2; the false call expects slot 4 and the true
        // call slot 2.
        assertEquals(4, GameCore.slotValue(false, m));
        assertEquals(2, GameCore.slotValue(true, m));
        m.totals = new short[6];
        // With every total zero there is no ratio, and any of the six slot indexes is accepted.
        int r = GameCore.slotValue(true, m);
        assertTrue(r >= 0 && r <= 5);
    }

    @Test
    public void cellWrittenWithMetricsReadsBackEqual() throws Exception {
        Cell cell = new Cell();
        cell.mode = 1;
        cell.current = 1;
        cell.ticks = 70000;
        cell.stage = 3;
        cell.rounds = 4;
        cell.par = 5;
        cell.hard = true;
        cell.rollValue = -7;
        cell.pathChoice = 2;
        cell.level = 1;
        cell.params.value3 = 33;
        cell.params.option2 = true;
        cell.params.extra = new byte[] {7, 8, 9};
        cell.grid.type = 1;
        cell.grid.low = 2;
        cell.grid.high = 5;
        cell.owner = 1;
        GameStats m = new GameStats();
        m.kind = 2;
        m.cell = cell;
        m.extra = new int[4];
        m.stats = new int[25];
        Buffer buffer = new Buffer();
        buffer.data = new byte[300];
        call("writeMetrics", new Class[] {Buffer.class, GameStats.class}, new Object[] {buffer, m});
        // Position and hasMore are reset after writing so that readCell reads from the first byte.
        buffer.position = 0;
        buffer.hasMore = true;
        Cell back = new Cell();
        // The reading cell is given the same grid type as the written one before readCell runs.
        back.grid.type = 1;
        GameCore.readCell(buffer, back);
        assertEquals(cell.mode, back.mode);
        assertEquals(cell.current, back.current);
        assertEquals(cell.ticks, back.ticks);
        assertEquals(cell.stage, back.stage);
        // Only the sum is compared: 4 + 5 * 10 = 54 must come back, whatever split gives it.
        assertEquals(cell.rounds + cell.par * 10, back.rounds + back.par * 10);
        assertEquals(cell.hard, back.hard);
        assertEquals(cell.rollValue, back.rollValue);
        // Likewise 2 + 1 * 10 = 12 for path choice and level.
        assertEquals(cell.pathChoice + cell.level * 10, back.pathChoice + back.level * 10);
        assertEquals(33, back.params.value3);
        assertTrue(back.params.option2);
        assertArrayEquals(cell.params.extra, back.params.extra);
        // No slots were set on the written cell, and none come back.
        assertEquals(0, back.slotCount);
        assertEquals(2, back.grid.low);
        assertEquals(5, back.grid.high);
        assertEquals(1, back.owner);
    }

    @Test
    public void gameNumbers() {
        Cell saved = GameCore.activeGame;
        Cell cell = new Cell();
        LayoutUtil.allocateSlots(3, cell);
        cell.count = 3;
        cell.entries[0].target = 5;
        cell.entries[2].target = 5;
        // Three slots, two of them with target 5, so countTargets finds 2.
        assertEquals(2, GameCore.countTargets((short) 5, cell));
        cell.score = 10;
        cell.counter = 4;
        // The expected 14 is score 10 plus counter 4.
        assertEquals(14, GameCore.computeScore(cell));
        cell.cached = 3;
        assertEquals(3, GameCore.cachedDistance(cell));
        Status status = new Status();
        assertEquals(0, GameCore.statusOffset(status));
        status.mode = 1;
        // Mode 1 gives -43, and -48 once state is 1 and active; mode 2 with state 2 gives 0 again.
        assertEquals(-43, GameCore.statusOffset(status));
        status.state = 1;
        status.active = true;
        assertEquals(-48, GameCore.statusOffset(status));
        status.mode = 2;
        status.state = 2;
        assertEquals(0, GameCore.statusOffset(status));
        // itemLimit reads the active game, so this cell is made active and the old one is restored
        // in finally.
        GameCore.activeGame = cell;
        try {
            Menu menu = new Menu();
            assertEquals(2, GameCore.itemLimit(menu));
            cell.extended = true;
            menu.kind = 2;
            // With the game extended and menu kind 2, the limit rises from 2 to 12.
            assertEquals(12, GameCore.itemLimit(menu));
        } finally {
            GameCore.activeGame = saved;
        }
    }
}
