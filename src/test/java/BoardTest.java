/*
 * Tests GameCore's board drawing, its checks on whether an action may be performed and a turn may
 * finish, and the turn's path choice. drawCells draws each cell of a Board into its own pixel of
 * an off-screen image, using a sprite sheet whose frames differ only in blue, and reads the pixel
 * back to tell which frame was drawn. board and match build small fixtures that each test then
 * changes field by field. The later tests run inside TurnTest.play, which hands them a game, and
 * drive it with TurnTest.run and StartTest.press. Tests that change the static GameCore.playMode
 * restore it in a finally block.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import static org.junit.Assert.*;

public class BoardTest {

    // Frame f is a 1x1 image of blue (f + 1) * 8; cell k is drawn at (k % 4 * 16, k / 4 * 16).
    static int[] drawCells(Board board, int minRow, int maxRow, boolean[] drawn) throws Exception {
        StartTest.start();
        SpriteSheet sheet = new SpriteSheet();
        sheet.sprites = new Sprite[16];
        for (int f = 0; f < 16; f++) {
            ImageSprite sprite = new ImageSprite();
            sprite.image = Image.createImage(1, 1);
            Graphics g = sprite.image.getGraphics();
            // Blue (f + 1) * 8 is above zero and different for each of the 16 frames: frame 0 is 8
            // and frame 15 is 128. A pixel left black therefore decodes to -1.
            g.setColor((f + 1) * 8);
            g.fillRect(0, 0, 1, 1);
            sprite.width = sprite.height = 1;
            sheet.sprites[f] = sprite;
        }
        Image screen = Image.createImage(64, 32);
        GraphicsSurface surface = new GraphicsSurface();
        surface.graphics = screen.getGraphics();
        surface.graphics.setColor(0);
        // The black background is what makes a cell with nothing drawn read back as frame -1.
        surface.graphics.fillRect(0, 0, 64, 32);
        surface.unclipped = true;
        // frames and drawn are indexed by cell, so drawn must hold at least board.types.length
        // entries.
        int[] frames = new int[board.types.length];
        for (short k = 0; k < frames.length; k++) {
            drawn[k] = GameCore.drawCell(k, minRow, maxRow, board, surface, sheet);
            int[] rgb = new int[1];
            // Only the top-left pixel of each cell's 16-pixel square is sampled. For example, cell
            // 5 is read at (16, 16), and the 64x32 image holds 4 columns by 2 rows, which is eight
            // cells.
            screen.getRGB(rgb, 0, 1, k % 4 * 16, k / 4 * 16, 1, 1);
            // This inverts the colour. Blue 88 gives 88 / 8 - 1 = 10, and black gives 0 / 8 - 1 =
            // -1.
            frames[k] = (rgb[0] & 0xff) / 8 - 1;
        }
        return frames;
    }

    static Board board(byte[] types, byte[] colors) {
        // Colour codes resolve to firstColor 3 and secondColor 7 in the tests below.
        Board board = new Board(4, 2, 1);
        board.types = types;
        board.colors = colors;
        board.firstColor = 3;
        board.secondColor = 7;
        return board;
    }

    @Test
    public void cellFrameComesFromTypeAndColour() throws Exception {
        // types 0/1 frame 0, others 1 + colour, special type 3 seven more; colour 8 is the
        // board's first colour, a special cell's colour 6 is the cell % 6
        Board board = board(new byte[] {1, 2, 3, 3, 2, 0}, new byte[] {5, 4, 2, 6, 8, 0});
        boolean[] drawn = new boolean[6];
        // Traced: cell 1 is type 2 with colour 4, so 1 + 4 = 5. Cell 2 is type 3 with colour 2, so
        // 1 + 2 + 7 = 10. Cell 3 is type 3 with colour 6, so its colour is 3 % 6 = 3 and the frame
        // is 1 + 3 + 7 = 11. Cell 4 has colour 8, which is the first colour 3, so the frame is 4.
        assertArrayEquals(new int[] {0, 5, 10, 11, 4, 0}, drawCells(board, 0, 1, drawn));
        assertTrue(drawn[0] && drawn[5]);
    }

    @Test
    public void frame15DrawsNothingAndRowsOutsideTheRangeAreSkipped() throws Exception {
        // colour 7 is the board's second colour (7): type 2 gives frame 8, special type 3 frame 15
        Board board = board(new byte[] {2, 3, 0, 0, 2, 0}, new byte[] {7, 7, 0, 0, 1, 0});
        boolean[] drawn = new boolean[6];
        // Only row 0 is in range, so cells 4 and 5, which sit in the second row of the image, fall
        // outside it.
        int[] frames = drawCells(board, 0, 0, drawn);
        assertEquals(8, frames[0]);
        // Cell 1 is type 3 with colour 7, so 1 + 7 + 7 = 15. Frame 15 leaves the pixel black, yet
        // drawCell still returns true for the cell.
        assertEquals(-1, frames[1]);
        assertTrue(drawn[1]);
        assertEquals(-1, frames[4]);
        assertFalse(drawn[4]);
    }

    /**
     * The fixture is in phase 1, with one active, ready player aiming at target 2 and three pieces
     * of which only piece 1 is unresolved. The tests expect canFinishTurn to be true for it as
     * built.
     */
    static Match match() {
        Match match = new Match(0);
        match.phase = 1;
        Player player = new Player();
        player.active = player.ready = true;
        player.target = 2;
        match.players = new Player[] {player};
        match.pieces = new Piece[] {new Piece(), new Piece(), new Piece()};
        match.pieces[0].resolved = match.pieces[2].resolved = true;
        return match;
    }

    @Test
    public void anActionIsPerformedOnceWhileTheMatchPlays() {
        Match match = match();
        Player player = match.players[0];
        assertTrue(GameCore.canPerform(match, 3, player));
        // 8 is 1 << 3. With it in usedActions, action 3 is refused while action 2 is still
        // allowed.
        player.usedActions = 8;
        assertFalse(GameCore.canPerform(match, 3, player));
        assertTrue(GameCore.canPerform(match, 2, player));
    }

    @Test
    public void actionsWaitForPlayReadinessAndTheActivePlayerAndAutoPlayBlocksAction1() {
        Match match = match();
        Player player = match.players[0];
        // Action 12 is refused even in the fixture that allows the other actions.
        assertFalse(GameCore.canPerform(match, 12, player));
        match.phase = 0;
        assertFalse(GameCore.canPerform(match, 2, player));
        match.phase = 1;
        player.ready = false;
        assertFalse(GameCore.canPerform(match, 2, player));
        player.ready = true;
        player.active = false;
        assertFalse(GameCore.canPerform(match, 2, player));
        player.active = player.automatic = true;
        // playMode is static and shared with other tests, so it is saved here and put back in
        // finally.
        int mode = GameCore.playMode;
        try {
            GameCore.playMode = 1;
            // For an automatic player, playMode 1 refuses action 1 but not action 2, and playMode
            // 0 allows action 1 again.
            assertFalse(GameCore.canPerform(match, 1, player));
            assertTrue(GameCore.canPerform(match, 2, player));
            GameCore.playMode = 0;
            assertTrue(GameCore.canPerform(match, 1, player));
        } finally {
            GameCore.playMode = mode;
        }
    }

    static boolean canFinishTurn(Match match) throws Exception {
        // canFinishTurn is private, so it is called through reflection. The null receiver works
        // because the method is static, and the boxed Boolean result is unboxed on return.
        java.lang.reflect.Method method = GameCore.class.getDeclaredMethod("canFinishTurn", Match.class);
        method.setAccessible(true);
        return (Boolean) method.invoke(null, match);
    }

    @Test
    public void aTurnFinishesInPlayOnTheTargetWithNoMovesLeft() throws Exception {
        Match match = match();
        Player player = match.players[0];
        assertTrue(canFinishTurn(match));
        player.remaining = 1;
        assertFalse(canFinishTurn(match));
        // an extra turn needs remaining below zero
        player.remaining = 0;
        match.extraTurn = true;
        // With extraTurn set, remaining 0 is not enough; it takes -1.
        assertFalse(canFinishTurn(match));
        player.remaining = -1;
        assertTrue(canFinishTurn(match));
        player.target = 3;
        assertFalse(canFinishTurn(match));
        // mode 1: every piece resolved
        match.mode = 1;
        assertFalse(canFinishTurn(match));
        match.pieces[1].resolved = true;
        assertTrue(canFinishTurn(match));
        // A turn never finishes outside phase 1, even with every piece resolved.
        match.phase = 0;
        assertFalse(canFinishTurn(match));
    }

    @Test
    public void openMenuDrawsTheRoutesFromTheCurrentEntryOnTheScene() throws Exception {
        TurnTest.play(-1, game -> {
            GameScene scene = LayoutUtil.getScene(GameCore.getRootCanvas());
            game.menu.selected = 3;
            game.menu.done = true;
            GameCore.openMenu(game.menu);
            // openMenu resets the selection to 0 and clears done, whatever their values were
            // before.
            assertEquals(0, game.menu.selected);
            assertFalse(game.menu.done);
            // 6 routes of 7 cells from the centre; the last link drawn, step 6 of route 0, ends at
            // 67, outer ring sector 36: 84 pixels from the centre (88, 88) at 36 / 42 of a turn
            assertEquals(66, GameCore.shortAt(6, GameCore.routeList[0]));
            // After openMenu the scene's pointer sits at (22, 35), hidden and without a parent,
            // and the panel is marked dirty for redrawing.
            Pointer pointer = scene.painter.pointer;
            assertEquals(22, pointer.x);
            assertEquals(35, pointer.y);
            assertFalse(pointer.visible);
            assertNull(pointer.parent);
            assertTrue(scene.panel.dirty);
        });
    }

    @Test
    public void kindZeroChoosesAPathAgainEachTurnAndAFinishedCellCutsItAtTheTarget() throws Exception {
        TurnTest.play(-1, game -> {
            Slot slot = game.slots[game.current];
            slot.moves = 1;
            // With moves 1, each path holds moves + 1 = 2 cells: the centre and a cell on ring 1.
            TurnTest.run(0, game.menu);
            // paths of moves + 1 cells from the centre into the six spokes, one chosen
            assertEquals(6, game.pathCount);
            for (int i = 0; i < 6; i++) {
                assertEquals(2, GameCore.lengthOf(game.paths[i]));
                assertEquals(1, GameCore.ringOf(GameCore.shortAt(1, game.paths[i])));
            }
            assertTrue(game.pathChoice >= 0);
            // the handover starts a new turn, whose kind 0 chooses afresh
            TurnTest.run(28, game.menu);
            assertEquals(-1, game.pathChoice);
            // a finished cell keeps the one path through the target (the centre), cut there
            slot.key = 1;
            slot.prevKey = -1;
            slot.moves = 2;
            // Marking every entry of slot.used is what makes this cell finished, so kind 0 keeps a
            // single path of 2 cells that ends at the centre, cell 0.
            java.util.Arrays.fill(slot.used, true);
            TurnTest.run(0, game.menu);
            assertEquals(1, game.pathCount);
            assertEquals(2, GameCore.lengthOf(game.paths[0]));
            assertEquals(0, GameCore.shortAt(1, game.paths[0]));
        });
    }

    // With 3 moves on either board the routes stay on the board and end at points apart; UP and
    // DOWN step the choice round them, and the run after RIGHT moves the slot to the chosen end.
    @Test
    public void keysStepThePathChoiceAndConfirmingMovesTheSlotToItsEnd() throws Exception {
        // Commands -1 and -10 start the two boards, and each is checked with the same body.
        for (int command : new int[] {-1, -10}) {
            TurnTest.play(command, game -> {
                    game.slots[game.current].moves = 3;
                TurnTest.run(0, game.menu);
                java.util.Set<Integer> ends = new java.util.HashSet<>();
                for (int i = 0; i < game.pathCount; i++) {
                    Script path = game.paths[i];
                    for (int j = 0; j < GameCore.lengthOf(path); j++) {
                        assertTrue(GameCore.shortAt(j, path) >= 0);
                    }
                    // Ends are compared by the centre of each path's last cell. The size check
                    // below therefore fails if two routes end at the same point.
                    ends.add(LayoutUtil.getScene(GameCore.getRootCanvas()).loader.centreOf(GameCore.shortAt(GameCore.lengthOf(path) - 1, path)));
                }
                assertEquals(game.pathCount, ends.size());
                int choice = game.pathChoice;
                StartTest.press(Canvas.UP);
                // UP moves the choice forward by one, wrapping at pathCount.
                assertEquals((choice + 1) % game.pathCount, game.pathChoice);
                // From choice + 1, pressing DOWN pathCount + 1 times gives choice + 1 - (pathCount
                // + 1), which is choice modulo pathCount.
                for (int i = 0; i <= game.pathCount; i++) {
                    StartTest.press(Canvas.DOWN);
                }
                assertEquals(choice, game.pathChoice);
                StartTest.press(Canvas.RIGHT);
                TurnTest.run(0, game.menu);
                // With moves 3 a path has 4 cells, so index 3 is its end, and the slot's key
                // becomes that cell.
                assertEquals(GameCore.shortAt(3, game.paths[choice]), game.slots[game.current].key);
            });
        }
    }
}
