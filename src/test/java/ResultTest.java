/*
 * Checks how closing a round fills the result panel. Helpers reach the root scene's panel, look up
 * its layout elements by id and read text cells as strings; close sets the current card and the
 * final-round phase, applies opcode 28 and returns the panel's message text, which tests compare
 * by identity with a layout element. scoreAllBut leaves exactly one card unscored. Tests that may
 * tint the shared colour table clone it first and put the copy back in finally, so later tests
 * start from the same colours.
 */
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

public class ResultTest {

    /**
     * Starts the MIDlet once, before any test of the class runs.
     */
    @BeforeClass
    public static void start() throws Exception {
        StartTest.start();
    }

    static Panel panel() {
        return LayoutUtil.getScene(GameCore.getRootCanvas()).panel;
    }

    static Object element(int id) {
        // Returns the raw element for an id; callers cast it to the type they expect.
        return panel().layout.elements[id];
    }

    static String cell(int id) {
        return TurnTest.text(((TextCell) element(id)).text);
    }

    // Closes the round on card current (the final one with last) and returns the panel's message.
    static TextBuffer close(GameEvent event, int current, boolean last) {
        event.current = current;
        // Phase 1 marks the final round and 0 any other round.
        event.phase = (byte) (last ? 1 : 0);
        GameEngine.applyOpcode(true, new Action(28));
        // The message is read after the opcode has run, so it reflects this close.
        return panel().messageCell.text;
    }

    static void scoreAllBut(int card, GameEvent event) {
        // Every card except the given one counts as scored, whatever it was before.
        for (int i = 0; i < event.cards.length; i++) {
            event.cards[i].scored = i != card;
        }
    }

    @Test
    public void leavingTheHandoverFillsTheResultPanelFromTheShownCard() throws Exception {
        TurnTest.play(-1, game -> {
            GameEvent event = GameEngine.activeGame;
            event.versus = true;
            Fighter enemy = event.cards[0].opponent;
            // These values come back as the strings in cells 84, 85 and 86.
            enemy.score = 600;
            enemy.health = 30;
            event.cards[0].player.stats[3] = 7;
            // the next card still plays, so the panel shows card 0
            event.cards[1].health = 5;
            Menu menu = game.menu;
            // Selects the entry for kind 28 and runs entry 11 on the menu; afterwards the event
            // has moved on to card 1.
            menu.selected = TurnTest.indexOf(28, menu);
            GameCore.runInstruction(TurnTest.indexOf(11, menu), menu);
            assertEquals(1, event.current);
            assertEquals("600", cell(84));
            assertEquals("30", cell(85));
            assertEquals("7", cell(86));
            assertSame(panel().messageCell, element(93));
            assertNotNull(panel().messageCell.text);
            assertEquals(1, panel().messageCell.state);
            assertFalse(((Item) element(96)).visible);
            // the next card is unscored: grade element 100, list 15 hidden
            assertSame(element(100), panel().tail);
            assertFalse(((Item) element(15)).visible);
        });
    }

    @Test
    public void theFinalMessageFollowsRateTableForAnEnemyAndDelayTableOtherwise() throws Exception {
        // Cloned before the game runs and restored in finally, even if an assert fails.
        int[] colors = GameEngine.cache.colors.colors.clone();
        try {
            TurnTest.play(-1, game -> {
                GameEvent event = GameEngine.activeGame;
                Card card = event.cards[0];
                event.versus = true;
                card.opponent.score = 1000;
                scoreAllBut(0, event);
                // In versus mode the opponent's score picks the message: 1000 gives element 152
                // and 600 gives 154.
                assertSame(element(152), close(event, 0, true));
                card.opponent.score = 600;
                assertSame(element(154), close(event, 0, true));
                event.versus = false;
                event.target = 100;
                card.opponent.health = 30;
                card.opponent.level = 5;
                card.player.stats[0] = 17;
                // Without versus the message follows the target and the opponent's health: health
                // 30 gives 153 and fills cells 88 and 90, health 90 gives 156.
                assertSame(element(153), close(event, 0, true));
                assertEquals("30", cell(88));
                assertEquals("3.4", cell(90));
                card.opponent.health = 90;
                assertSame(element(156), close(event, 0, true));
                // at least 1 percent
                card.opponent.health = 0;
                // Health 0 gives the same element 152 as the score of 1000.
                assertSame(element(152), close(event, 0, true));
            });
        } finally {
            GameEngine.cache.colors.colors = colors;
        }
    }

    @Test
    public void laterCardsBluffsAndOpenRoundsGetTheSpecialMessages() throws Exception {
        int[] colors = GameEngine.cache.colors.colors.clone();
        try {
            TurnTest.play(-1, game -> {
                GameEvent event = GameEngine.activeGame;
                int last = event.cards.length - 1;
                event.versus = true;
                scoreAllBut(last, event);
                // With only the last card unscored, closing it in versus mode gives element 156.
                assertSame(element(156), close(event, last, true));
                // another card unscored: message 158 after the one-based card number
                scoreAllBut(last, event);
                event.cards[0].scored = false;
                // With card 0 also unscored, the message becomes the card's one-based number, last
                // + 1.
                assertEquals(last + 1 + "", TurnTest.text(close(event, last, true)));
                event.versus = false;
                event.bluff = true;
                event.target = 100;
                event.cards[last].opponent.health = 50;
                // As a bluff without versus, health 50 gives element 157, while health 100 shows
                // the card number again.
                assertSame(element(157), close(event, last, true));
                event.cards[last].opponent.health = 100;
                assertEquals(last + 1 + "", TurnTest.text(close(event, last, true)));
            });
        } finally {
            GameEngine.cache.colors.colors = colors;
        }
    }

    @Test
    public void theGradeElementFollowsSpacePenaltyOrTheGradeAndTintsBelowThree() throws Exception {
        int[] colors = GameEngine.cache.colors.colors.clone();
        try {
            TurnTest.play(-1, game -> {
                GameEvent event = GameEngine.activeGame;
                Card card = event.cards[0];
                scoreAllBut(0, event);
                event.target = 100;
                card.opponent.health = 100;
                card.player.length = 4;
                GameEngine.cache.colors.colors[0] = 0xff0000;
                int[] before = GameEngine.cache.colors.colors.clone();
                close(event, 0, true);
                // With health 100 and no versus, the tail is element 100, list 15 stays hidden and
                // the colour table is untouched.
                assertSame(element(100), panel().tail);
                assertFalse(((Item) element(15)).visible);
                assertArrayEquals(before, GameEngine.cache.colors.colors);
                // the finished event's line: its title and the main player's length
                assertEquals("4", cell(94));
                card.opponent.health = 70;
                close(event, 0, true);
                // Health 70 switches the tail to 99, shows list 15 and changes colour 0, which was
                // set to red so that the change shows.
                assertSame(element(99), panel().tail);
                assertTrue(((Item) element(15)).visible);
                assertNotEquals(before[0], GameEngine.cache.colors.colors[0]);
                event.versus = true;
                card.opponent.score = 600;
                close(event, 0, true);
                // In versus mode an opponent score of 600 picks element 98 as the tail.
                assertSame(element(98), panel().tail);
            });
        } finally {
            GameEngine.cache.colors.colors = colors;
        }
    }
}
