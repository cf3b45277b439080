/*
 * Runs turns of the started MIDlet's games. play opens a game from the main menu after deleting
 * any saved game, then runs the test's checks while holding the GameCore lock. playTo instead lets
 * the loop run, answers by keys, and records the kinds of instruction the turn list passes
 * through. Most tests run one instruction kind through runInstruction, or one opcode through
 * applyOpcode, on the live game and check its slots, cards and scene. The board tests build Board
 * or Grid objects and need no running game. Both paths clear the game references and show the main
 * menu again before returning.
 */
import org.junit.Test;
import static org.junit.Assert.*;

public class TurnTest {

    // Starts a game from the menu (-1 classic round board, -10 grid board) and runs the test's
    // work with the loop held off; the game is stopped and the main menu shown again afterwards.
    interface Play {
        /**
         * Receives the game that was just started.
         */
        void run(Cell game) throws Exception;
    }

    static void play(int command, Play play) throws Exception {
        StartTest.start();
        synchronized (GameCore.class) {
            GameCore core = GameCore.cache.core;
            // The finally clears all four game references and returns to the menu even when a
            // check fails, so a failed test cannot leave a game for the next one.
            try {
                GameCore.handleCommand(-81, core);
                // A saved game of this type would route the start to the resume prompt (-41).
                try {
                    // The saved game is game0 for the classic game and game1 for the grid game;
                    // when none exists the delete throws, and that is ignored.
                    javax.microedition.rms.RecordStore.deleteRecordStore("game" + (command == -10 ? 1 : 0));
                } catch (Exception none) {
                }
                GameCore.handleCommand(command, core);
                // The started game must also be the active one, or the later calls would work on
                // another game.
                assertSame(GameCore.game, GameCore.activeGame);
                play.run(GameCore.game);
            } finally {
                GameCore.game = null;
                GameCore.activeGame = null;
                GameCore.getRootCanvas().scene = null;
                GameEngine.activeGame = null;
                GameCore.handleCommand(-81, core);
            }
        }
    }

    /**
     * Finds the index of the first instruction of the given kind, skipping null entries; returns
     * -1 when the kind is absent.
     */
    static int indexOf(int kind, Menu menu) {
        for (int i = 0; i < menu.items.length; i++) {
            if (menu.items[i] != null && menu.items[i].kind == kind) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs the first instruction of the given kind once.
     */
    static void run(int kind, Menu menu) {
        GameCore.runInstruction(indexOf(kind, menu), menu);
    }

    @Test
    public void startBuildsTheInstructionListFromTheActionSets() throws Exception {
        play(-1, game -> {
            // The classic game's list has 21 instructions, and the one at 4 is an Action of kind
            // 0; the grid game's list has 20.
            assertEquals(21, game.menu.items.length);
            assertTrue(game.menu.items[4] instanceof Action);
            assertEquals(0, game.menu.items[4].kind);
            // The engine's event holds one card per slot of the game.
            assertEquals(game.slotCount, GameEngine.activeGame.cards.length);
        });
        play(-10, game -> assertEquals(20, game.menu.items.length));
        // An action set of kind 1 gets a node table whose entries all stay null.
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
            // The first run of kind 1 starts it without marking the list done; after
            // LayoutUtil.finish, the next run marks it done.
            run(1, menu);
            assertFalse(menu.done);
            LayoutUtil.finish(menu.items[menu.selected]);
            run(1, menu);
            assertTrue(menu.done);
            LayoutUtil previous = menu.items[menu.selected];
            // Running another kind deactivates the instruction that was selected before.
            run(2, menu);
            assertFalse(previous.active);
        });
    }

    @Test
    public void rollReplacesTheMovesAndFinishes() throws Exception {
        play(-1, game -> {
            // 99 lies outside a die's range, so any value from 1 to 6 shows that the roll replaced
            // it.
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
            // Only place 4 is left unused, so it is the one the choice must take.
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
            // Kind 30 is not a kind the game handles, so it ends the game with the turn in state
            // 2.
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
            // Applied inactive (false), opcode 12 raises health from 5 to 7; applied active it
            // leaves 7 unchanged.
            card.health = 5;
            GameEngine.applyOpcode(false, new Action(12));
            assertEquals(7, card.health);
            GameEngine.applyOpcode(true, new Action(12));
            assertEquals(7, card.health);
            event.cards[event.cards.length - 1].opponent.health = 40;
            // Opcode 17 copies the last card's opponent health of 40 onto the current card.
            GameEngine.applyOpcode(true, new Action(17));
            assertEquals(40, card.health);
        });
    }

    /**
     * Collects characters up to the 0 terminator.
     */
    static String text(TextBuffer text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; text.chars[i] != 0; i++) {
            out.append((char) text.chars[i]);
        }
        return out.toString();
    }

    @Test
    public void leavingAnInstructionAppliesItsOpcodeInactiveOnceFinished() throws Exception {
        play(-10, game -> {
            Menu menu = game.menu;
            Card card = GameEngine.getCurrentCard();
            card.health = 5;
            // Selected and done, kind 12 applies its opcode on the next run, raising health from 5
            // to 7; once not done, the run leaves health at 7.
            menu.selected = indexOf(12, menu);
            menu.done = true;
            GameCore.runInstruction(menu.selected, menu);
            assertEquals(7, card.health);
            menu.done = false;
            GameCore.runInstruction(menu.selected, menu);
            assertEquals(7, card.health);
        });
    }

    @Test
    public void opcodesWorkOnTheStartedScene() throws Exception {
        // These values live outside the game and are overwritten below, so they are saved here and
        // put back in the finally.
        Details details = LayoutUtil.current().data;
        TextBuffer info = details.info;
        int color = GameEngine.cache.colors.colors[5];
        try {
            play(-1, game -> {
                GameEvent event = GameEngine.activeGame;
                GameScene scene = LayoutUtil.getScene(GameCore.getRootCanvas());
                details.info = new TextBuffer(1, 0, 2);
                event.cards[0].player.length = 7;
                event.cards[0].player.reward = 3;
                event.cards[1].player.stats[1] = 42;
                GameEngine.applyOpcode(true, new Action(16));
                // inactive: the player's length, then (card 0 not enabled) the main reward
                GameEngine.applyOpcode(false, new Action(0));
                // "73" is the player's length 7 followed by the reward 3.
                assertEquals("73", text(details.info));
                assertEquals(1, event.current);
                assertFalse(scene.group.painters[1].enabled);
                assertEquals("42", text(scene.menu.cells[1].text));
                event.cards[1].opponent.stats[1] = 8;
                // Opcode 9 writes card 1's opponent stat into cell 1, replacing the player stat of
                // 42 with 8.
                GameEngine.applyOpcode(true, new Action(9));
                assertEquals("8", text(scene.menu.cells[1].text));
                assertTrue(scene.menu.active);
                // Opcode 28 on the second-to-last card scores it and sets phase 1 without setting
                // the flag; a second run sets the flag and selects painter 1.
                event.current = event.cards.length - 2;
                GameEngine.applyOpcode(true, new Action(28));
                assertTrue(event.cards[event.cards.length - 2].scored);
                assertEquals(1, event.phase);
                assertFalse(GameEngine.isFlagSet(event));
                GameEngine.applyOpcode(true, new Action(28));
                assertTrue(GameEngine.isFlagSet(event) && scene.group.painters[1].selected);
                scene.monitor.target.active = scene.monitor.visible = true;
                // Opcode 14 hides a visible monitor whose target is active.
                GameEngine.applyOpcode(true, new Action(14));
                assertFalse(scene.monitor.visible);
                Control[] controls = Action.controls();
                controls[19].visible = controls[20].visible = true;
                // Opcode 23 hides controls 19 and 20.
                GameEngine.applyOpcode(true, new Action(23));
                assertFalse(controls[19].visible || controls[20].visible);
                GameEngine.cache.colors.colors[5] = 0xff0000;
                // Opcode 6 copies colour 5 from the cache onto control 5.
                GameEngine.applyOpcode(true, new Action(6));
                assertEquals(0xff0000, controls[5].color);
                GameEngine.getCurrentCard().health = 9;
                // Opcode 26 writes the current card's health into the fight's enemy cell.
                GameEngine.applyOpcode(true, new Action(26));
                assertEquals("9", text(scene.fight.enemyCell.text));
                assertEquals(193, scene.board.icon.width);
            });
        } finally {
            details.info = info;
            GameEngine.cache.colors.colors[5] = color;
        }
    }

    @Test
    public void roundBoardNeighboursLeaveTheCentreIntoItsGroups() {
        Board board = new Board();
        board.shape = 3;
        // On the round board (shape 3), direction 0 from the centre 0 leads to 1, and direction 3
        // leads to 16.
        assertEquals(1, GameCore.neighbour((short) 0, 0, board));
        assertEquals(16, GameCore.neighbour((short) 0, 3, board));
    }

    @Test
    public void hitChanceRollsInModeZeroAndAlwaysHitsInModeOne() throws Exception {
        play(-1, game -> {
            Effect effect = LayoutUtil.getScene(GameCore.getRootCanvas()).cursor;
            // Eight steps leave no chance: a miss queues op 5 and shows the primary sprite.
            game.slots[game.current].stats.values[2] = 8;
            run(24, game.menu);
            assertEquals(5, LayoutUtil.nextOp);
            assertEquals(5, GameCore.cache.input.keys[4]);
            assertTrue(effect.primary.visible);
            // In mode 1 the same instruction always hits: op 6 is queued, and the secondary sprite
            // is shown in place of the primary.
            game.mode = 1;
            run(24, game.menu);
            assertEquals(6, LayoutUtil.nextOp);
            assertTrue(effect.secondary.visible && !effect.primary.visible);
            game.mode = 0;
        });
    }

    @Test
    public void slotsOnOneKeyCloseTheGapAndReverseTheirOrder() throws Exception {
        play(-1, game -> {
            Slot first = game.slots[0];
            Slot second = game.slots[1];
            // Both slots stand on key 7; kind 11 swaps their orders, and kind 29 does the same and
            // also records 1 as the last slot.
            first.key = second.key = 7;
            first.order = 0;
            second.order = 1;
            run(11, game.menu);
            assertEquals(0, second.order);
            assertEquals(1, first.order);
            first.order = 0;
            second.order = 1;
            run(29, game.menu);
            assertEquals(0, second.order);
            assertEquals(1, first.order);
            assertEquals(1, GameCore.lastSlot);
        });
    }

    @Test
    public void handoverTimesOutOnADoneSlotAndPicksTheSound() throws Exception {
        play(-1, game -> {
            GameScene scene = LayoutUtil.getScene(GameCore.getRootCanvas());
            game.current = 1;
            java.util.Arrays.fill(game.slots[1].used, true);
            // Slot 1, with every place used, is done, so the handover times out after 1500 ms.
            run(28, game.menu);
            assertEquals(1500, GameCore.handoverTimeout);
            // soundId 4 + current 1, variant 1
            assertEquals(6, scene.sound.id);
            assertEquals(1, ((Highlighter) scene.panel).selected);
            game.current = 0;
            run(28, game.menu);
            // For slot 0, which is not done, there is no timeout, and the sound is 4 + 0.
            assertEquals(Integer.MAX_VALUE, GameCore.handoverTimeout);
            assertEquals(4, scene.sound.id);
        });
    }

    @Test
    public void aGridGameOverRecordsTheStageBestCappedAt99() throws Exception {
        // The progress metrics are shared by the whole run, so the totals are copied here and
        // restored in the finally, with bests[3] reset to -1.
        GameStats metrics = GameCore.cache.progress.metrics;
        int[] totals = metrics.state.clone();
        try {
            play(-10, game -> {
                Slot slot = game.slots[game.current];
                java.util.Arrays.fill(slot.used, true);
                // The slot stands on the grid's target with every place used and instruction 9
                // matched, so kind 25 finds the game over.
                slot.key = LayoutUtil.getTarget(game.grid);
                game.menu.items[9].matched = true;
                game.stage = 3;
                // A result of 120 is stored as the stage-3 best capped at 99, and state[2] is left
                // unchanged.
                slot.results.value = 120;
                run(25, game.menu);
                assertTrue(game.over && game.menu.done);
                assertEquals(99, metrics.bests[3]);
                assertEquals(totals[2], metrics.state[2]);
                // A lower result of 2 replaces the 99, and state[3] reads 3.
                slot.results.value = 2;
                run(25, game.menu);
                assertEquals(2, metrics.bests[3]);
                assertEquals(3, metrics.state[3]);
            });
        } finally {
            metrics.bests[3] = -1;
            metrics.state = totals;
        }
    }

    @Test
    public void roundBoardRingsAndSpokesAndGridPositions() {
        Board board = new Board();
        board.shape = 3;
        // outer ring junction 31: along the ring both ways (wrapping to 72) and down the spoke
        assertEquals(32, GameCore.neighbour((short) 31, 0, board));
        assertEquals(72, GameCore.neighbour((short) 31, 1, board));
        assertEquals(5, GameCore.neighbour((short) 31, 2, board));
        assertEquals(2, GameCore.neighbour((short) 1, 0, board));
        assertEquals(0, GameCore.neighbour((short) 1, 1, board));
        assertEquals(31, GameCore.neighbour((short) 5, 0, board));
        assertEquals(33, GameCore.neighbour((short) 32, 0, board));
        // a grid corner has its two neighbours on the board, right and down
        Board grid = new Board(6, 6, 1);
        // Board(6, 6, 1) is a grid six squares wide: square 0 has two neighbours, 1 to its right
        // and 6 below it.
        assertEquals(2, GameCore.neighbourCount((short) 0, grid));
        assertEquals(1, GameCore.neighbour((short) 0, 0, grid));
        assertEquals(6, GameCore.neighbour((short) 0, 1, grid));
    }

    @Test
    public void routesEndWhereTheyCannotGoOnAndNeverStepBack() {
        Grid board = new Grid();
        board.shape = 3;
        // Fourteen pads receive the routes; collectRoutes fills them and returns how many routes
        // it found.
        Script[] routes = GameCore.createPads(14);
        // From the centre with no previous square (-1), 2 steps give 6 routes, and the sixth has
        // length 2.
        assertEquals(6, GameCore.collectRoutes(board, (short) 0, (short) -1, routes, 2));
        assertEquals(2, GameCore.lengthOf(routes[5]));
        // From 1, coming from 0, three steps allow only one route, because stepping back to 0 is
        // excluded; its entry at index 2 is 3.
        assertEquals(1, GameCore.collectRoutes(board, (short) 1, (short) 0, routes, 3));
        assertEquals(3, GameCore.shortAt(2, routes[0]));
    }

    @Test
    public void aStateWaitsForItsActorAndTheHandoverTimeoutThenGoesWhereItSkipped() throws Exception {
        play(-1, game -> {
            Menu menu = game.menu;
            LayoutUtil state = LayoutUtil.entryOf(menu);
            // actor 7 runs five seconds; the state waits for it, and its end (108) finishes it
            GameCore.queueEffect(7, 65536, 0, false, GameCore.cache.input);
            // After 50 ms the state still waits (operand 0); once 5000 ms have passed and the keys
            // are checked, the actor's end sets operand 1.
            GameCore.passTime(50);
            GameCore.runList(menu);
            assertEquals(0, state.operand);
            GameCore.passTime(4950);
            GameCore.cache.input.checkKeys(0, 0);
            assertEquals(1, state.operand);
            // skip(2) then sends the list to entry 2.
            LayoutUtil.skip(2);
            GameCore.runList(menu);
            assertEquals(2, menu.selected);
            // the handover goes on once its timeout has run out
            state = LayoutUtil.entryOf(menu);
            // With a handover timeout of 100, the state stays at 0 until two steps of 50 ms have
            // passed.
            GameCore.handoverTimeout = 100;
            GameCore.runList(menu);
            assertEquals(0, state.operand);
            GameCore.passTime(50);
            GameCore.passTime(50);
            GameCore.runList(menu);
            assertEquals(1, state.operand);
        });
    }

    @Test
    public void theHandoverAfterTheGamesEndIsItsLastStateAndFillsTheResultPanel() throws Exception {
        play(-1, game -> {
            Menu menu = game.menu;
            // Kind 28 selects the handover; with the game over, running the list closes the menu
            // and scores card 0.
            run(28, menu);
            game.over = true;
            GameCore.runList(menu);
            assertFalse(menu.open);
            assertTrue(GameEngine.activeGame.cards[0].scored);
        });
    }

    // Starts a game from the main menu and plays it by keys alone while the loop runs: RIGHT
    // confirms each path choice, and a question is answered right (its number key) or else wrong
    // (LEFT steps off the right answer, RIGHT confirms) unless one of the kinds is the
    // question's. As the list stands at each of the kinds in turn as it enters it, their play
    // (null: none) runs with the loop held. Returns the kinds the list stood at.
    static String playTo(int command, boolean right, int[] kinds, Play[] plays) throws Exception {
        StartTest.start();
        synchronized (GameCore.class) {
            GameCore.handleCommand(-81, GameCore.cache.core);
            // Without saved games, choosing a game cannot land on the resume prompt.
            UiManager.remove("game0");
            UiManager.remove("game1");
            StartTest.choose(command);
        }
        // From here the lock is held only for a single step, so the loop runs between steps.
        Cell game = GameCore.game;
        String states = "";
        try {
            for (int t = 0, k = 0; k < kinds.length; t++) {
                // 30000 steps of at least 10 ms bound the run; on failure the message shows the
                // kinds seen so far.
                assertTrue(states, t < 30000);
                synchronized (GameCore.class) {
                    LayoutUtil entry = LayoutUtil.entryOf(game.menu);
                    // A kind is recorded once per stay and again whenever the list returns to it
                    // after another kind.
                    if (!states.endsWith(" " + entry.kind)) {
                        states += " " + entry.kind;
                        // Kinds are matched in the given order, and on a step that runs a play no
                        // key is pressed.
                        if (entry.kind == kinds[k]) {
                            if (plays[k] != null) {
                                plays[k].run(game);
                            }
                            k++;
                            continue;
                        }
                    }
                    if (entry.kind == 0 && GameCore.paused) {
                        StartTest.press(javax.microedition.lcdui.Canvas.RIGHT);
                    } else if ((entry.type == 4 || entry.type == 26) && !game.options.locked && right) {
                        pick(game.turn.selection);
                    } else if ((entry.type == 4 || entry.type == 26) && !game.options.locked) {
                        // LEFT moves off the right answer, so the answer that RIGHT confirms is a
                        // wrong one.
                        while (game.options.selected == game.turn.selection) {
                            StartTest.press(javax.microedition.lcdui.Canvas.LEFT);
                        }
                        StartTest.press(javax.microedition.lcdui.Canvas.RIGHT);
                    }
                }
                // Sleeping outside the lock gives the game loop its turn.
                Thread.sleep(10);
            }
            return states;
        } finally {
            synchronized (GameCore.class) {
                // The game is ended under the lock even after a failed check.
                ActionTest.endGame();
            }
        }
    }

    // The keys 1 to 3 pick an answer directly.
    static void pick(int answer) {
        // Answer index 0 is key 1, index 1 is key 2, and so on.
        GameCore.canvas.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM1 + answer);
    }

    @Test
    public void aClassicGamesRightPickGoesOnAndAWrongOnePassesTheTurn() throws Exception {
        // the first answer picked right by its key, the second wrong
        String states = playTo(-1, false, new int[] {16, 4, 6, 28, 22, 28}, new Play[] {game -> {
            // type 16: RIGHT deactivates the owner of the panel's shown item, the panel itself
            Panel panel = LayoutUtil.getScene(GameCore.getRootCanvas()).panel;
            // the result list shows from an opponent's score of 250 on, the panel is active
            panel.active = LayoutUtil.selectedItem().visible = true;
            StartTest.press(javax.microedition.lcdui.Canvas.RIGHT);
            assertFalse(panel.active);
        }, game -> pick(game.turn.selection), game -> {
            // the right answer's page shows its label
            assertEquals("Right", LayoutUtil.getScene(GameCore.getRootCanvas()).commandBar.label);
        }, game -> {
            // the same player goes on, its place won
            assertEquals(0, game.current);
            assertTrue(game.slots[0].used[game.slotChoice]);
        }, game -> {
            // kind 6 showed the pick (primary) against the right answer (secondary)
            Effect shown = LayoutUtil.getScene(GameCore.getRootCanvas()).cursor;
            assertTrue(shown.primary.visible);
            assertSame(shown.frames[game.options.selected], shown.primary.sprite);
            assertSame(shown.frames[game.turn.selection], shown.secondary.sprite);
        }, game -> {
            assertEquals(1, game.current);
            // leaving the handover closed the first round on the result panel
            assertTrue(GameEngine.activeGame.cards[0].scored);
        }});
        // The first turn's path, with the right answer picked by key and player 0 going on to a
        // second question, must come first.
        assertTrue(states, states.startsWith(" 14 29 28 2 21 0 11 18 20 27 16 7 4 6 9 8 28 2"));
        // After the wrong answer the list ends at the handover that passes the turn.
        assertTrue(states, states.endsWith(" 16 7 4 6 22 25 28"));
    }

    @Test
    public void aClassicGameAnsweredRightWinsEveryPlaceAndEnds() throws Exception {
        GameStats metrics = GameCore.cache.progress.metrics;
        int[] totals = metrics.state.clone();
        // Seeding the shared random makes the rolls the same in every run of this test.
        LayoutUtil.random.setSeed(0);
        try {
            playTo(-1, true, new int[] {25, 28}, new Play[] {game -> {
                assertTrue(game.over);
                // The winner has every place and is back on key 0, and both totals have grown by
                // one.
                assertTrue(GameCore.isDone(game.slots[0]));
                assertEquals(0, game.slots[0].key);
                assertEquals(totals[0] + 1, metrics.state[0]);
                assertEquals(totals[1] + 1, metrics.state[1]);
            }, game -> {
                // the handover after the end is the last state: its exit fills the result panel
                GameCore.runList(game.menu);
                assertFalse(game.menu.open);
                assertTrue(GameEngine.activeGame.cards[0].scored);
            }});
        } finally {
            // Puts back the totals that the won game raised.
            metrics.state = totals;
        }
    }

    static Tile pieceOf(Cell game) {
        return ((Tree) GameCore.lineAt(1, LayoutUtil.getScene(GameCore.getRootCanvas()).painter)).slotTiles[game.current];
    }

    @Test
    public void aGridQuestionWaitsForAPickThatDecidesTheTurnAndThePieceMoves() throws Exception {
        // the first question is picked right by its key, the second runs out
        int[] before = new int[2];
        // before keeps the piece's position at kind 0, ahead of the move, for kind 5 to compare
        // against.
        String states = playTo(-10, false, new int[] {26, 0, 5, 28, 26, 28}, new Play[] {game -> {
            // the question's time, 4 to 6 seconds, has not run out after 3
            GameCore.passTime(3000);
            GameCore.cache.input.checkKeys(0, 0);
            GameCore.runList(game.menu);
            // After 3 seconds the list is still at the question's kind 26.
            assertEquals(26, LayoutUtil.entryOf(game.menu).kind);
            pick(game.turn.selection);
        }, game -> {
            before[0] = pieceOf(game).x;
            before[1] = pieceOf(game).y;
        }, game -> {
            // the piece stands on the centre of its new key
            int centre = LayoutUtil.getScene(GameCore.getRootCanvas()).loader.centreOf(game.slots[0].key);
            // centreOf packs x into the high 16 bits and y into the low 16, which the (short) cast
            // reads back as a signed value.
            assertEquals(centre >> 16, pieceOf(game).x);
            assertEquals((short) centre, pieceOf(game).y);
            assertTrue(before[0] != pieceOf(game).x || before[1] != pieceOf(game).y);
        }, game -> assertEquals(0, game.current), game -> {
            // a question that runs out is not right
            GameCore.passTime(6000);
            GameCore.cache.input.checkKeys(0, 0);
            GameCore.runList(game.menu);
            // A question that runs out leaves the options unlocked.
            assertFalse(game.options.locked);
        }, game -> assertEquals(1, game.current)});
        // The grid run's kinds must match this sequence exactly, from the start through the second
        // handover.
        assertEquals(" 14 29 28 7 26 6 9 0 17 11 5 13 23 8 28 7 26 6 22 25 28", states);
    }
}
