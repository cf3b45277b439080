import org.junit.Test;
import static org.junit.Assert.*;

public class TurnTest {

    // Starts a game from the menu (-1 classic round board, -10 grid board) and runs the test's
    // work with the loop held off; the game is stopped and the main menu shown again afterwards.
    interface Play {
        void run(Cell game) throws Exception;
    }

    static void play(int command, Play play) throws Exception {
        StartTest.start();
        synchronized (GameCore.class) {
            GameCore core = GameCore.cache.core;
            try {
                GameCore.handleCommand(-81, core);
                // A saved game of this type would route the start to the resume prompt (-41).
                try {
                    javax.microedition.rms.RecordStore.deleteRecordStore("game" + (command == -10 ? 1 : 0));
                } catch (Exception none) {
                }
                GameCore.handleCommand(command, core);
                assertSame(GameCore.game, GameCore.activeGame);
                play.run(GameCore.game);
            } finally {
                GameCore.game = null;
                GameCore.activeGame = null;
                GameEngine.activeGame = null;
                GameCore.handleCommand(-81, core);
            }
        }
    }

    static int indexOf(int kind, Menu menu) {
        for (int i = 0; i < menu.items.length; i++) {
            if (menu.items[i] != null && menu.items[i].kind == kind) {
                return i;
            }
        }
        return -1;
    }

    static void run(int kind, Menu menu) {
        GameCore.runInstruction(indexOf(kind, menu), menu);
    }

    @Test
    public void startBuildsTheInstructionListFromTheActionSets() throws Exception {
        play(-1, game -> {
            assertEquals(21, game.menu.items.length);
            assertTrue(game.menu.items[4] instanceof Action);
            assertEquals(0, game.menu.items[4].kind);
            assertEquals(game.slotCount, GameEngine.activeGame.cards.length);
        });
        play(-10, game -> assertEquals(20, game.menu.items.length));
        ActionSet other = new ActionSet();
        other.kind = 1;
        GameEngine.initNodeTable(other);
        for (int i = 0; i < other.actions.length; i++) {
            assertNull(other.actions[i]);
        }
    }

    @Test
    public void aFinishedInstructionCompletesOnItsNextRun() throws Exception {
        play(-1, game -> {
            Menu menu = game.menu;
            run(1, menu);
            assertFalse(menu.done);
            LayoutUtil.finish(menu.items[menu.selected]);
            run(1, menu);
            assertTrue(menu.done);
            LayoutUtil previous = menu.items[menu.selected];
            run(2, menu);
            assertFalse(previous.active);
        });
    }

    @Test
    public void rollReplacesTheMovesAndFinishes() throws Exception {
        play(-1, game -> {
            game.slots[game.current].moves = 99;
            run(2, game.menu);
            int moves = game.slots[game.current].moves;
            assertTrue(moves >= 1 && moves <= 6);
            assertTrue(game.menu.done);
        });
    }

    @Test
    public void placeChoiceTakesTheNthUnusedPlace() throws Exception {
        play(-1, game -> {
            Slot slot = game.slots[game.current];
            for (int i = 0; i < 6; i++) {
                slot.used[i] = i != 4;
            }
            run(20, game.menu);
            assertEquals(4, game.slotChoice);
            assertTrue(game.menu.done);
        });
    }

    @Test
    public void unknownKindEndsTheGame() throws Exception {
        play(-10, game -> {
            run(30, game.menu);
            assertTrue(game.ended);
            assertEquals(2, game.turn.state);
            assertTrue(game.menu.done);
        });
    }

    @Test
    public void opcodesWorkOnTheStartedEvent() throws Exception {
        play(-1, game -> {
            GameEvent event = GameEngine.activeGame;
            Card card = event.cards[event.current];
            card.health = 5;
            GameEngine.applyOpcode(false, new Action(12));
            assertEquals(7, card.health);
            GameEngine.applyOpcode(true, new Action(12));
            assertEquals(7, card.health);
            event.cards[event.cards.length - 1].opponent.health = 40;
            GameEngine.applyOpcode(true, new Action(17));
            assertEquals(40, card.health);
        });
    }

    @Test
    public void roundBoardNeighboursLeaveTheCentreIntoItsGroups() {
        Board board = new Board();
        board.shape = 3;
        assertEquals(1, GameCore.neighbour((short) 0, 0, board));
        assertEquals(16, GameCore.neighbour((short) 0, 3, board));
    }
}
