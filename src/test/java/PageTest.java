import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import static org.junit.Assert.*;

public class PageTest {

    // Starts a game from the main menu and plays it by keys (RIGHT confirms each path choice)
    // until the list stands at each of these kinds in turn, where the test's keys run with the
    // loop held.
    static void playTo(int command, int[] kinds, TurnTest.Play[] plays) throws Exception {
        StartTest.start();
        synchronized (GameCore.class) {
            GameCore.handleCommand(-81, GameCore.cache.core);
            UiManager.remove("game0");
            UiManager.remove("game1");
            StartTest.choose(command);
        }
        Cell game = GameCore.game;
        try {
            for (int t = 0, k = 0; k < kinds.length; t++) {
                assertTrue(t < 3000);
                synchronized (GameCore.class) {
                    int kind = LayoutUtil.entryOf(game.menu).kind;
                    if (kind == kinds[k]) {
                        plays[k++].run(game);
                    } else if (kind == 0 && GameCore.paused) {
                        StartTest.press(Canvas.RIGHT);
                    }
                }
                Thread.sleep(10);
            }
        } finally {
            synchronized (GameCore.class) {
                ActionTest.endGame();
            }
        }
    }

    @Test
    public void rightOnTheRoundBoardShowsTheListingPageAndTheGridHasNone() throws Exception {
        // a dice for which the first answer is right: the list goes on to kind 8
        LayoutUtil.random.setSeed(1);
        playTo(-1, new int[] {8}, new TurnTest.Play[] {game -> {
            StartTest.press(Canvas.RIGHT);
            assertFalse(LayoutUtil.getScene(GameCore.getRootCanvas()).listing.visible);
        }});
        playTo(-10, new int[] {8}, new TurnTest.Play[] {game -> {
            GameCore.canvas.keyPressed(-7);
            assertEquals(-124, GameCore.activePanel.id);
        }});
    }

    @Test
    public void channel20PlaysWhileTheGridsSlotStateRenders() throws Exception {
        playTo(-10, new int[] {23, 8}, new TurnTest.Play[] {
            game -> assertTrue(LayoutUtil.channels[20].enabled),
            game -> assertFalse(LayoutUtil.channels[20].enabled)});
    }

    @Test
    public void aWinsSoundOpensTheGamesOwnListAgain() throws Exception {
        TurnTest.play(-1, game -> {
            TurnTest.run(8, game.menu);
            LayoutUtil.getScene(GameCore.getRootCanvas()).sound.id = 12;
            StartTest.press(Canvas.RIGHT);
            assertEquals(0, game.menu.selected);
            assertTrue(game.menu.open && (GameCore.getActiveState().flags & 0x400) != 0);
        });
    }
}
