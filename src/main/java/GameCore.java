/**
 * Holds the game's shared static state and turns integer command codes into screen, setting and
 * match actions. The static initializer runs once at class load; it creates the thread-slot arrays
 * and fills the fixed lookup tables. handleCommand is the public entry point and always ends in
 * processCommand. processCommand tries three groups of codes in turn: panel navigation, then menu
 * screens, then game and config actions. A later group runs only when no earlier group claimed the
 * code. Many cases chain into others by calling handleCommand again on the same stack. For
 * example, -11 closes the menu screen, then -10 sets the config type, then -100 starts the game.
 */
public final class GameCore {
    public static short[][] shortGrid;
    public static boolean repaintPending;
    public static int frameCount;
    public static boolean initialized;
    public Container container;
    public static short selectedIndex;
    public Component component;
    public static short[] shortBuffer;
    public static short itemCount;
    /**
     * Parallel to threads, threadTicks and threadDelays. The static initializer creates all four
     * with length 3, so a thread slot index must stay in the range 0 to 2 for every one of them.
     */
    public static boolean[] threadActive;
    /**
     * processCommand reads session.core as the current core, session.host for closing and
     * resetting, and session.config when leaving a game with -89. It must be set before any of
     * those codes arrive.
     */
    public static Session session;
    public static int lastTime;
    public static boolean soundOn;
    /**
     * handleCommand compares this against 1, but both of its branches call processCommand the same
     * way.
     */
    public byte mode;
    public static short scrollOffset;
    public MenuScreen menuScreen;
    public static final int[] panelHeights;
    public static short rowCount;
    public static byte loadState;
    public static short textLength;
    public static final int[] packedData;
    public static int[] threadTicks;
    public static byte[] byteBuffer;
    public static short originX;
    public static short originY;
    public static StringBuffer textBuffer;
    public static final int[] ascendingLevels;
    public static String logTag;
    public static short columnCount;
    public static byte[] slotStates;
    public static Document document;
    public static short focusIndex;
    public static Panel activePanel;
    public static boolean keyHeld;
    public static Ticker ticker;
    public Scoreboard scoreboard;
    public static int keyCode;
    public static InputHandler inputHandler;
    public Piece piece;
    public static int tickCount;
    public static trivialpursuitume midlet;
    public static short[] shortValues;
    public static boolean loaded;
    public static Cache cache;
    public static Sprite[] sprites;
    public static trivialpursuitume app;
    public static int[] intBuffer;
    public static boolean restartRequested;
    public static short[] shortSlots;
    public static final int[] largeSizes;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean firstRun;
    public static Thread[] threads;
    public static final int[] stepSizes;
    public static byte[] resourceData;
    public static final int[] curveSmall;
    public static Profile profile;
    public static TextRenderer textRenderer;
    public static byte[] statusBytes;
    public static Sprite[] overlaySprites;
    public Layer layer;
    public static short[] shortQueue;
    public static short cursorIndex;
    public static Panel dialogPanel;
    public static final int[] easeIn;
    public static Panel mainPanel;
    public static short pageIndex;
    public static byte[] rawData;
    public static int elapsedTime;
    public static final int[] layoutSizes;
    public static byte language;
    public static int score;
    public static int[] threadDelays;
    public Sprite sprite;
    public static Renderer renderer;
    public static int animationFrame;
    public static final int[] easeOut;
    public static final int[] smallSizes;
    public static final int[] descendingShortLevels;
    public static byte[] saveData;
    public boolean visible;
    public Component overlayComponent;
    public static final int[] ascendingLevelsLong;
    public static short[] shortHistory;
    public static int highScore;
    public static Piece[] pieces;
    public static byte[][] byteTables;
    public static Sprite[] iconSprites;
    public static short[][] shortLayouts;
    /**
     * Match built by the -88/-86 command, either read back from a stored record or built fresh
     * with its slots filled. It is cleared at the start of that command and handed to finishMatch
     * by -9.
     */
    public static Match pendingMatch;
    public static Tile[] tiles;
    public Piece activePiece;
    public static Viewport viewport;
    public static short firstVisible;
    public static int randomSeed;
    public static short lastVisible;
    public static boolean vibrationOn;
    public static Panel popupPanel;
    public static boolean debug;
    public static byte[] imageData;
    public static short maxEntries;
    public static String[] texts;
    public static final int[] descendingLevels;
    public static Dice dice;
    public static AppShell shell;
    public static Animator animator;
    public static short selectionCount;
    /**
     * The only field given a true value at its declaration; every other static flag starts false
     * unless the initializer sets it.
     */
    public static boolean running = true;

    static {
        tickCount = 0;
        // Each of the four thread-slot arrays gets its own fresh length-3 array, so they start out
        // all null, false or 0.
        threads = new Thread[3];
        threadActive = new boolean[3];
        threadTicks = new int[3];
        threadDelays = new int[3];
        firstRun = true;
        // All of the inner arguments are 16, so maxEntries comes out as 16. The outer max with 1
        // keeps the result at least 1.
        maxEntries = (short) Math.max(Math.max(Math.max(16, 16), 16), 1);
        // quarter-wave sine table, 0..90 degrees scaled by 1024
        int[] sineTable = new int[91];
        // The index is the angle in degrees. Index 30 holds 512, half of the 1024 scale. Indexes
        // 89 and 90 both hold 1024 once the values are rounded to whole numbers.
        sineTable[0] = 0;
        sineTable[1] = 18;
        sineTable[2] = 36;
        sineTable[3] = 54;
        sineTable[4] = 71;
        sineTable[5] = 89;
        sineTable[6] = 107;
        sineTable[7] = 125;
        sineTable[8] = 143;
        sineTable[9] = 160;
        sineTable[10] = 178;
        sineTable[11] = 195;
        sineTable[12] = 213;
        sineTable[13] = 230;
        sineTable[14] = 248;
        sineTable[15] = 265;
        sineTable[16] = 282;
        sineTable[17] = 299;
        sineTable[18] = 316;
        sineTable[19] = 333;
        sineTable[20] = 350;
        sineTable[21] = 367;
        sineTable[22] = 384;
        sineTable[23] = 400;
        sineTable[24] = 416;
        sineTable[25] = 433;
        sineTable[26] = 449;
        sineTable[27] = 465;
        sineTable[28] = 481;
        sineTable[29] = 496;
        sineTable[30] = 512;
        sineTable[31] = 527;
        sineTable[32] = 543;
        sineTable[33] = 558;
        sineTable[34] = 573;
        sineTable[35] = 587;
        sineTable[36] = 602;
        sineTable[37] = 616;
        sineTable[38] = 630;
        sineTable[39] = 644;
        sineTable[40] = 658;
        sineTable[41] = 672;
        sineTable[42] = 685;
        sineTable[43] = 698;
        sineTable[44] = 711;
        sineTable[45] = 724;
        sineTable[46] = 737;
        sineTable[47] = 749;
        sineTable[48] = 761;
        sineTable[49] = 773;
        sineTable[50] = 784;
        sineTable[51] = 796;
        sineTable[52] = 807;
        sineTable[53] = 818;
        sineTable[54] = 828;
        sineTable[55] = 839;
        sineTable[56] = 849;
        sineTable[57] = 859;
        sineTable[58] = 868;
        sineTable[59] = 878;
        sineTable[60] = 887;
        sineTable[61] = 896;
        sineTable[62] = 904;
        sineTable[63] = 912;
        sineTable[64] = 920;
        sineTable[65] = 928;
        sineTable[66] = 935;
        sineTable[67] = 943;
        sineTable[68] = 949;
        sineTable[69] = 956;
        sineTable[70] = 962;
        sineTable[71] = 968;
        sineTable[72] = 974;
        sineTable[73] = 979;
        sineTable[74] = 984;
        sineTable[75] = 989;
        sineTable[76] = 994;
        sineTable[77] = 998;
        sineTable[78] = 1002;
        sineTable[79] = 1005;
        sineTable[80] = 1008;
        sineTable[81] = 1011;
        sineTable[82] = 1014;
        sineTable[83] = 1016;
        sineTable[84] = 1018;
        sineTable[85] = 1020;
        sineTable[86] = 1022;
        sineTable[87] = 1023;
        sineTable[88] = 1023;
        sineTable[89] = 1024;
        sineTable[90] = 1024;
        iconSprites = null;
        // Creates 22 slots that all start null. Code that reads tiles must fill a slot before
        // using it.
        tiles = new Tile[22];
        intBuffer = new int[8];
        sprites = null;
        overlaySprites = null;
        // largeSizes holds 50, 70, 90 and smallSizes holds 38, 52, 68. Each is a three-entry
        // increasing table read by index 0 to 2. The final fields fix only the array reference;
        // their contents can still be written.
        int[] largeSizeValues = new int[3];
        largeSizeValues[0] = 50;
        largeSizeValues[1] = 70;
        largeSizeValues[2] = 90;
        largeSizes = largeSizeValues;
        int[] smallSizeValues = new int[3];
        smallSizeValues[0] = 38;
        smallSizeValues[1] = 52;
        smallSizeValues[2] = 68;
        smallSizes = smallSizeValues;
        short[] shortPair = {11, 1};
        debug = false;
        logTag = null;
        initialized = false;
        // Two status bytes, both starting at 0, next to loadState which also starts at 0.
        statusBytes = new byte[2];
        loadState = 0;
        // debug was set false just above, so this branch never runs during initialization and
        // logTag stays null.
        if (debug) {
            logTag = "SDKUtils.";
        }
        pieces = null;
        // Strictly decreasing and ending in 0: 94, 75, 60, 45, 0. descendingShortLevels below is
        // the same list without the leading 94.
        int[] descendingValues = new int[5];
        descendingValues[0] = 94;
        descendingValues[1] = 75;
        descendingValues[2] = 60;
        descendingValues[3] = 45;
        descendingValues[4] = 0;
        descendingLevels = descendingValues;
        int[] descendingShortValues = new int[4];
        descendingShortValues[0] = 75;
        descendingShortValues[1] = 60;
        descendingShortValues[2] = 45;
        descendingShortValues[3] = 0;
        descendingShortLevels = descendingShortValues;
        // Increasing from 0 to 130: 0, 60, 75, 90, 130. ascendingLevels below is the same list
        // without the 60 entry.
        int[] ascendingLongValues = new int[5];
        ascendingLongValues[0] = 0;
        ascendingLongValues[1] = 60;
        ascendingLongValues[2] = 75;
        ascendingLongValues[3] = 90;
        ascendingLongValues[4] = 130;
        ascendingLevelsLong = ascendingLongValues;
        int[] ascendingValues = new int[4];
        ascendingValues[0] = 0;
        ascendingValues[1] = 75;
        ascendingValues[2] = 90;
        ascendingValues[3] = 130;
        ascendingLevels = ascendingValues;
        shortSlots = new short[8];
        byte[] tileDefaults = new byte[31];
        tileDefaults[0] = 10;
        tileDefaults[1] = 10;
        tileDefaults[2] = 19;
        tileDefaults[3] = -1;
        tileDefaults[4] = 10;
        tileDefaults[5] = 10;
        tileDefaults[6] = 10;
        tileDefaults[7] = 10;
        tileDefaults[8] = 10;
        tileDefaults[9] = 10;
        tileDefaults[10] = 3;
        tileDefaults[11] = 10;
        tileDefaults[12] = 10;
        tileDefaults[13] = 10;
        tileDefaults[14] = 10;
        tileDefaults[15] = 10;
        tileDefaults[16] = 10;
        tileDefaults[17] = 22;
        tileDefaults[18] = 10;
        tileDefaults[19] = 10;
        tileDefaults[20] = 10;
        tileDefaults[21] = 1;
        tileDefaults[22] = 10;
        tileDefaults[23] = 10;
        tileDefaults[24] = 10;
        tileDefaults[25] = 10;
        tileDefaults[26] = 4;
        tileDefaults[27] = 10;
        tileDefaults[28] = 10;
        tileDefaults[29] = 10;
        tileDefaults[30] = 10;
        // Only the first four of the eight entries are nonzero (16, 16, 6, 8). The last four stay
        // 0.
        int[] layoutSizeValues = new int[8];
        layoutSizeValues[0] = 16;
        layoutSizeValues[1] = 16;
        layoutSizeValues[2] = 6;
        layoutSizeValues[3] = 8;
        layoutSizeValues[4] = 0;
        layoutSizeValues[5] = 0;
        layoutSizeValues[6] = 0;
        layoutSizeValues[7] = 0;
        layoutSizes = layoutSizeValues;
        byte[] forwardSteps = new byte[3];
        forwardSteps[0] = 1;
        forwardSteps[1] = 2;
        forwardSteps[2] = -1;
        byte[] countdownSteps = new byte[4];
        countdownSteps[0] = 3;
        countdownSteps[1] = 2;
        countdownSteps[2] = 0;
        countdownSteps[3] = -1;
        // Eight ints exposed through the final field packedData. As with the other final tables,
        // the reference is fixed but the elements can still be written.
        int[] packedValues = new int[8];
        packedValues[0] = 730433646;
        packedValues[1] = 219324616;
        packedValues[2] = 423675226;
        packedValues[3] = 18533588;
        packedValues[4] = 148266142;
        packedValues[5] = 30598358;
        packedValues[6] = 244737713;
        packedValues[7] = 240;
        packedData = packedValues;
        byte[] bounceSteps = new byte[4];
        bounceSteps[0] = 2;
        bounceSteps[1] = 0;
        bounceSteps[2] = -1;
        bounceSteps[3] = 2;
        byte[] alternateSteps = new byte[3];
        alternateSteps[0] = 1;
        alternateSteps[1] = -1;
        alternateSteps[2] = 1;
        byte[] doubleSteps = new byte[3];
        doubleSteps[0] = 2;
        doubleSteps[1] = 2;
        doubleSteps[2] = -1;
        byte[] mirrorSteps = new byte[4];
        mirrorSteps[0] = 3;
        mirrorSteps[1] = -1;
        mirrorSteps[2] = 3;
        mirrorSteps[3] = 1;
        // All six step sizes are 2, just as all six panelHeights entries below are 167. An index
        // from 0 to 5 gives the same value in either table.
        int[] stepSizeValues = new int[6];
        stepSizeValues[0] = 2;
        stepSizeValues[1] = 2;
        stepSizeValues[2] = 2;
        stepSizeValues[3] = 2;
        stepSizeValues[4] = 2;
        stepSizeValues[5] = 2;
        stepSizes = stepSizeValues;
        byte[] emptyQuad = new byte[4];
        emptyQuad[0] = -1;
        emptyQuad[1] = -1;
        emptyQuad[2] = -1;
        emptyQuad[3] = -1;
        int[] panelHeightValues = new int[6];
        panelHeightValues[0] = 167;
        panelHeightValues[1] = 167;
        panelHeightValues[2] = 167;
        panelHeightValues[3] = 167;
        panelHeightValues[4] = 167;
        panelHeightValues[5] = 167;
        panelHeights = panelHeightValues;
        byte[] emptyTriple = new byte[3];
        emptyTriple[0] = -1;
        emptyTriple[1] = -1;
        emptyTriple[2] = -1;
        byte[] emptyPair = new byte[2];
        emptyPair[0] = -1;
        emptyPair[1] = 0;
        // Seven values increasing from 0 to 57929, stored as curveSmall.
        int[] curveSmallValues = new int[7];
        curveSmallValues[0] = 0;
        curveSmallValues[1] = 14921;
        curveSmallValues[2] = 22528;
        curveSmallValues[3] = 30134;
        curveSmallValues[4] = 38034;
        curveSmallValues[5] = 45641;
        curveSmallValues[6] = 57929;
        curveSmall = curveSmallValues;
        // Eleven values rising from 0 to 65410. easeOut below also has eleven entries, starting at
        // 65536 (1 << 16) and falling to 4046. The two tables share several values, such as 12852
        // and 21229, at mirrored positions.
        int[] easeInValues = new int[11];
        easeInValues[0] = 0;
        easeInValues[1] = 12852;
        easeInValues[2] = 21229;
        easeInValues[3] = 28904;
        easeInValues[4] = 36726;
        easeInValues[5] = 43393;
        easeInValues[6] = 49446;
        easeInValues[7] = 56817;
        easeInValues[8] = 62002;
        easeInValues[9] = 64263;
        easeInValues[10] = 65410;
        easeIn = easeInValues;
        int[] easeOutValues = new int[11];
        easeOutValues[0] = 65536;
        easeOutValues[1] = 64263;
        easeOutValues[2] = 62002;
        easeOutValues[3] = 58817;
        easeOutValues[4] = 54277;
        easeOutValues[5] = 49111;
        easeOutValues[6] = 43011;
        easeOutValues[7] = 32661;
        easeOutValues[8] = 21229;
        easeOutValues[9] = 12852;
        easeOutValues[10] = 4046;
        easeOut = easeOutValues;
        byte[] emptyRow = new byte[13];
        emptyRow[0] = -1;
        emptyRow[1] = -1;
        emptyRow[2] = -1;
        emptyRow[3] = -1;
        emptyRow[4] = -1;
        emptyRow[5] = -1;
        emptyRow[6] = -1;
        emptyRow[7] = -1;
        emptyRow[8] = -1;
        emptyRow[9] = -1;
        emptyRow[10] = -1;
        emptyRow[11] = -1;
        emptyRow[12] = -1;
        byte[] blankTriple = new byte[3];
        blankTriple[0] = -1;
        blankTriple[1] = -1;
        blankTriple[2] = -1;
        byte[] edgeSteps = new byte[4];
        edgeSteps[0] = 3;
        edgeSteps[1] = -1;
        edgeSteps[2] = -1;
        edgeSteps[3] = 1;
        byte[] blankPair = new byte[2];
        blankPair[0] = -1;
        blankPair[1] = -1;
        // All five slot states start at -1, the same marker value that fills most of the local
        // byte tables in this block.
        byte[] slotStateValues = new byte[5];
        slotStateValues[0] = -1;
        slotStateValues[1] = -1;
        slotStateValues[2] = -1;
        slotStateValues[3] = -1;
        slotStateValues[4] = -1;
        slotStates = slotStateValues;
        byte[] singleStep = new byte[2];
        singleStep[0] = 1;
        singleStep[1] = -1;
        byte[] blankQuad = new byte[4];
        blankQuad[0] = -1;
        blankQuad[1] = -1;
        blankQuad[2] = -1;
        blankQuad[3] = -1;
        new Object();
    }

    /**
     * Storing true only sets the flag. Storing false also releases the container's content through
     * UiManager, so core.container must be non-null whenever a core is hidden.
     */
    public static void setVisible(boolean visible, GameCore core) {
        core.visible = visible;
        if (!visible) {
            UiManager.release(core.container.content);
        }
    }

    /**
     * Public dispatch entry, also used recursively by processCommand to chain one command into
     * another. A chained command runs to completion before the calling case continues.
     */
    public static boolean handleCommand(int command, GameCore core) {
        if (core.mode != 1) {
            return processCommand(command, core);
        }
        return processCommand(command, core);
    }

    /**
     * Builds an empty match for config.type 0 or 1. Any other type returns null, and the -88/-86
     * handling reads match.kind without checking, so callers must pass type 0 or 1. Type 0 takes
     * its origin from config.start and a Board(config.dimension, 3). Type 1 uses width and height
     * with a board that defaults to 6 by 6.
     */
    private static Match createMatch(GameConfig config, GameCore core) {
        Match match = null;
        if (config.type == 0) {
            match = new Match(0);
            match.origin = config.start;
            match.board = new Board(config.dimension, 3);
        } else if (config.type == 1) {
            match = new Match(config.width, config.height, 1);
            // The layout comes from currentConfig(), not from the config argument. It is looked up
            // even when fixedSize is true, but then it goes unused.
            Layout layout = layoutFor(currentConfig().layoutKey);
            int rows = 6;
            int columns = 6;
            // Only a config that is not fixed size takes its dimensions from the layout. With
            // fixedSize true the board is Board(6, 6, 1).
            if (!config.fixedSize) {
                rows = dimension(true, layout);
                columns = dimension(false, layout);
            }
            // Columns come before rows in the Board constructor, the reverse of the order they
            // were computed in.
            match.board = new Board(columns, rows, 1);
        }
        return match;
    }

    private static boolean processCommand(int command, GameCore core) {
        // First group, panel navigation. handled starts true and only the final else clears it, so
        // any of the three codes here counts as handled even when its guard skips all work.
        boolean handled = true;
        MenuScreen screen = core.menuScreen;
        // The active panel is shown again only when refreshState reports true.
        if (command == -85) {
            if (refreshState(core)) {
                showPanel(panelFor(screen), core);
            }
        } else if (command == -95) {
            Panel panel = panelFor(screen);
            // Skips the refresh and the -55 panel when the menu screen has no panel or its panel
            // has id 22.
            if (panel != null && panel.id != 22) {
                refreshState(core);
                UiManager.show(createPanel(-55, core), core);
            }
        } else if (command == -96) {
            showMenu(core);
        } else {
            handled = false;
        }
        boolean result = handled;
        // Second group, menu screens, consulted only when the first group did not claim the code.
        if (!handled) {
            boolean menuHandled = true;
            MenuScreen menu = core.menuScreen;
            switch (command) {
                case -125:
                    // The steps run in order: detach the current core, hide layers 2 and 3, reload
                    // the current config's layout, store its record, close the menu screen, and
                    // return to the menu.
                    detach(UiManager.currentCore());
                    UiManager.hideLayer(2);
                    UiManager.hideLayer(3);
                    UiManager.loadLayout(currentConfig().layoutKey);
                    storeRecord(recordFor(currentConfig()));
                    closeScreen(menu);
                    showMenu(core);
                    break;
                case -124:
                    UiManager.show(createPanel(-124, core), core);
                    break;
                case -94:
                    showMenu(core);
                    break;
                case -93:
                    {
                        int[] panelIds = new int[5];
                        panelIds[0] = -32;
                        panelIds[1] = -31;
                        panelIds[2] = -24;
                        panelIds[3] = -30;
                        panelIds[4] = 0;
                        // The list ends at the sentinel 0, so the loop stops there and 0 can never
                        // be used as a panel id. Every created panel except the first gets flag 8
                        // added. Ids for which createPanel returns null are skipped without being
                        // attached.
                        for (int index = 0; panelIds[index] != 0; index++) {
                            Panel panel = createPanel(panelIds[index], core);
                            if (panel != null) {
                                if (index > 0) {
                                    panel.flags |= 8;
                                }
                                UiManager.attach(panel, core.menuScreen);
                            }
                        }
                        int profileEmpty;
                        // profileEmpty is 1 when the profile state is 0. The -55 panel is attached
                        // only when the state is nonzero.
                        if (UiManager.profileState(profile) == 0) {
                            profileEmpty = 1;
                        } else {
                            profileEmpty = 0;
                        }
                        if (profileEmpty == 0) {
                            MenuScreen current = core.menuScreen;
                            UiManager.attach(createPanel(-55, core), current);
                        }
                        // After attaching, the screen's current panel is shown on the core's
                        // layer.
                        showPanel(panelFor(core.menuScreen), core);
                        break;
                    }
                case -92:
                    resetScreen(0, menu);
                    UiManager.show(createPanel(-33, core), core);
                    break;
                case -91:
                    resetScreen(0, menu);
                    UiManager.show(createPanel(-32, core), core);
                    break;
                case -90:
                    {
                        Panel panel = panelFor(core.menuScreen);
                        if (panel != null) {
                            UiManager.showOn(panel, core.layer);
                        }
                        break;
                    }
                case -81:
                    showMenu(core);
                    break;
                case -70:
                    resetScreen(0, menu);
                    break;
                // Any other code is tried as a panel id. The command counts as handled only if
                // createPanel returns a panel. A null return passes the code on to the third
                // group.
                default:
                    {
                        Panel panel = createPanel(command, core);
                        if (panel != null) {
                            UiManager.show(panel, core);
                            break;
                        }
                        menuHandled = false;
                        break;
                    }
            }
            result = menuHandled;
        }
        // Third group, game and config actions. The current core here comes from the session and
        // may differ from the core argument. Chained handleCommand calls still pass the argument.
        if (!result) {
            GameCanvas canvas = (GameCanvas) shell.canvas;
            GameCore current = GameCore.session.core;
            Object pending = null;
            GameConfig config = activeConfig();
            boolean configHandled = true;
            switch (command) {
                case -100:
                    // A config that passes isValid is routed to command -41 instead of starting
                    // directly. Only a config that fails the check goes to startGame here.
                    if (UiManager.isValid(config)) {
                        handleCommand(-41, core);
                        break;
                    }
                    startGame(config, core);
                    break;
                case -89:
                    {
                        Session session = GameCore.session;
                        UiManager.close(session.host.handle);
                        GameConfig saved = session.config;
                        // Resumes the saved config when its state is nonzero and saves it when the
                        // state is 0. In both cases the session core is detached and command -81
                        // then shows the menu.
                        if (saved.state != 0) {
                            UiManager.resume(saved);
                        } else {
                            saveConfig(saved);
                        }
                        detach(session.core);
                        handleCommand(-81, core);
                        break;
                    }
                case -88:
                case -86:
                    {
                        if (pendingMatch != null) {
                            pendingMatch = null;
                        }
                        Record record = recordFor(currentConfig());
                        // The record is closed unless its status is 3, in which case it is
                        // deleted. Either way this happens before any match is rebuilt.
                        if (record.status != 3) {
                            UiManager.closeRecord(record);
                        } else {
                            UiManager.deleteRecord(record);
                        }
                        if (UiManager.isValid(config)) {
                            Match match = createMatch(config, current);
                            RecordReader reader = UiManager.openReader(recordName(config), GameCore.session.host.handle);
                            // Both kinds read the base match data. Kind 1 then reads four more
                            // ints, but only if the reader still has data: row, column, and two
                            // flags where exactly 1 means true.
                            if (match.kind != 1) {
                                readMatch(reader, match);
                            } else {
                                readMatch(reader, match);
                                if (reader.hasMore) {
                                    match.row = readInt(reader);
                                    match.column = readInt(reader);
                                    boolean flipped;
                                    if (readInt(reader) == 1) {
                                        flipped = true;
                                    } else {
                                        flipped = false;
                                    }
                                    match.flipped = flipped;
                                    boolean locked;
                                    if (readInt(reader) == 1) {
                                        locked = true;
                                    } else {
                                        locked = false;
                                    }
                                    match.locked = locked;
                                }
                            }
                            pendingMatch = match;
                        } else {
                            Match match = createMatch(config, current);
                            // Fresh-match path: the slot count comes from slotCount(3, config) and
                            // the match is prepared for that many slots.
                            int slots = slotCount(3, config);
                            UiManager.prepare(slots, match);
                            int filled = 0;
                            int origin = match.origin;
                            // Scans all four config slots and packs the nonzero kinds into
                            // match.slots from index 0, skipping kind 0. Each entry's second
                            // argument counts down. With slots 3 and kinds {1, 0, 2, 5}, entries
                            // land at indexes 0, 1, 2 with values 2, 1, 0.
                            for (int slot = 0; slot < 4; slot++) {
                                int kind = config.slotKinds[slot];
                                int value = config.slotValues[slot];
                                GameConfig entry = null;
                                if (kind != 0) {
                                    entry = new GameConfig(origin, slots - filled - 1, value, 1);
                                }
                                if (kind != 0) {
                                    match.slots[filled] = entry;
                                    filled++;
                                }
                            }
                            pendingMatch = match;
                        }
                        // Both paths end at -92, which resets the menu screen and shows panel -33.
                        handleCommand(-92, core);
                        break;
                    }
                case -87:
                    stopGame(current);
                    break;
                case -84:
                    {
                        UiManager.reset(GameCore.session.host);
                        Panel main = mainPanel;
                        if (main != null) {
                            // The main panel is refreshed only if one exists. The host reset above
                            // always runs.
                            main.refresh(1);
                        }
                        break;
                    }
                case -80:
                    UiManager.exit(canvas);
                    break;
                case -79:
                    setVibration(false);
                    break;
                case -78:
                    setVibration(true);
                    break;
                case -72:
                    setSound(false);
                    break;
                case -71:
                    setSound(true);
                    break;
                case -22:
                    {
                        stopGame(current);
                        handleCommand(-91, core);
                        break;
                    }
                case -18:
                    closeScreen(core.menuScreen);
                    // The stored record is removed only for a config that is not fixed size. The
                    // game then starts again with the same config.
                    if (!config.fixedSize) {
                        UiManager.remove(recordName(config));
                    }
                    startGame(config, core);
                    break;
                case -14:
                    {
                        stopGame(current);
                        handleCommand(-80, core);
                        break;
                    }
                case -12:
                    postCommand(-10, core);
                    break;
                case -11:
                    {
                        closeScreen(core.menuScreen);
                        handleCommand(-10, core);
                        break;
                    }
                case -10:
                    {
                        // -10 and -1 both clear fixedSize and set type 1 or 0 before starting. -4
                        // below sets fixedSize but leaves the type as last set.
                        config.type = 1;
                        config.fixedSize = false;
                        handleCommand(-100, core);
                        break;
                    }
                case -9:
                    {
                        // Passes the current pendingMatch, which may be null if -88/-86 has not
                        // run, then returns to the -33 panel through -92.
                        finishMatch(pendingMatch);
                        handleCommand(-92, core);
                        break;
                    }
                case -6:
                    postCommand(-4, core);
                    break;
                case -5:
                    {
                        closeScreen(core.menuScreen);
                        handleCommand(-4, core);
                        break;
                    }
                case -4:
                    {
                        config.fixedSize = true;
                        handleCommand(-100, core);
                        break;
                    }
                case -3:
                    postCommand(-1, core);
                    break;
                case -2:
                    {
                        closeScreen(core.menuScreen);
                        handleCommand(-1, core);
                        break;
                    }
                case -1:
                    {
                        config.type = 0;
                        config.fixedSize = false;
                        handleCommand(-100, core);
                        break;
                    }
                default:
                    configHandled = false;
                    break;
            }
            result = configHandled;
        }
        return result;
    }

    public static void showPanel(Panel panel, GameCore core) {
        // Shows the given panel on the core's layer. The 'show' path used elsewhere goes through
        // UiManager.show with the core instead.
        UiManager.showOn(panel, core.layer);
    }

    /**
     * Forwards the code to handleCommand at once on the same stack. The -12, -6 and -3 cases use
     * it to reach -10, -4 and -1 without closing the menu screen first.
     */
    private static void postCommand(int command, GameCore core) {
        handleCommand(command, core);
    }
}
