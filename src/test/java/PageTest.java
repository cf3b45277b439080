/*
 * Plays whole games through TurnTest and checks what the pages do at chosen steps. Each playTo
 * call takes a game id, a flag, a list of action kinds and an equally long array of callbacks,
 * where null passes a step without checks. The callbacks press keys or send raw key codes, then
 * read the scene, the active panel, the channels and the game's scoring state.
 */
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import static org.junit.Assert.*;

public class PageTest {

    @Test
    public void rightOnTheRoundBoardShowsTheListingPageAndTheGridHasNone() throws Exception {
        // a right pick goes on to kind 8
        TurnTest.playTo(-1, true, new int[] {8}, new TurnTest.Play[] {game -> {
            // On game -1, RIGHT at kind 8 leaves the scene's listing hidden.
            StartTest.press(Canvas.RIGHT);
            assertFalse(LayoutUtil.getScene(GameCore.getRootCanvas()).listing.visible);
        }});
        TurnTest.playTo(-10, true, new int[] {8}, new TurnTest.Play[] {game -> {
            // On grid game -10 the key code -7 opens panel -124 instead of a listing.
            GameCore.canvas.keyPressed(-7);
            assertEquals(-124, GameCore.activePanel.id);
        }});
    }

    @Test
    public void channel20PlaysWhileTheGridsSlotStateRenders() throws Exception {
        // Channel 20 is on at kind 23 and off again by kind 8.
        TurnTest.playTo(-10, true, new int[] {23, 8}, new TurnTest.Play[] {
            game -> assertTrue(LayoutUtil.channels[20].enabled),
            game -> assertFalse(LayoutUtil.channels[20].enabled)});
    }

    @Test
    public void aWinsSoundOpensTheGamesOwnListAgain() throws Exception {
        TurnTest.play(-1, game -> {
            TurnTest.run(8, game.menu);
            // Setting the scene sound's id to 12 before RIGHT makes the step reopen the game's
            // menu at entry 0 with flag 0x400 set in the active state.
            LayoutUtil.getScene(GameCore.getRootCanvas()).sound.id = 12;
            StartTest.press(Canvas.RIGHT);
            assertEquals(0, game.menu.selected);
            assertTrue(game.menu.open && (GameCore.getActiveState().flags & 0x400) != 0);
        });
    }

    @Test
    public void aQuestionShowsItsAnswersTakesThePickByKeysAndScoresIt() throws Exception {
        TurnTest.playTo(-1, false, new int[] {4}, new TurnTest.Play[] {game -> {
            OptionList options = game.options;
            Participant player = GameCore.session.participants[game.current];
            assertEquals(3, options.size);
            assertNotNull(GameCore.getActiveState().screen.header.title.text);
            assertNotNull(GameCore.getActiveState().screen.slots[2].label.text);
            // From the starting selection LEFT gives 1 and DOWN gives 0.
            StartTest.press(Canvas.LEFT);
            assertEquals(1, options.selected);
            StartTest.press(Canvas.DOWN);
            assertEquals(0, options.selected);
            // the key 3 picks the third answer directly
            GameCore.canvas.keyPressed(51);
            // Key code 51 is the character '3' and picks index 2, after which the options are
            // locked.
            assertEquals(2, options.selected);
            assertTrue(options.locked);
            // the pick decides: a right one scores the points of an attempt, a wrong one 1
            assertEquals(game.turn.selection != 2, player.points == 1);
            assertEquals(game.turn.selection == 2, game.entries[game.index].resolved);
        }});
    }

    @Test
    public void rightAtTheListingOnceTheFinalRoundClosedGoesOnToTheNextStage() throws Exception {
        // the second handover closes the final round of the game's event
        TurnTest.playTo(-1, true, new int[] {28, 28, 8}, new TurnTest.Play[] {null, null, game -> {
            StartTest.press(Canvas.RIGHT);
            // After the final round closes, RIGHT at the listing moves the game to stage 1 with
            // value 1.
            assertEquals(1, game.stage);
            assertEquals(1, game.value);
        }});
    }
}
