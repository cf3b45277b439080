import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;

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
    public static boolean visible;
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
                    // The steps run in order: detach the current core, hide layers 2 and 3, drop
                    // the current config's cached layout, store its record, close the menu screen, and
                    // return to the menu.
                    detach(UiManager.currentCore());
                    UiManager.hideLayer(2);
                    UiManager.hideLayer(3);
                    UiManager.unloadLayout(currentConfig().layoutKey);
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
                        } else {
                            // In a game the menu screen is closed: the game goes on under no panel.
                            UiManager.clearLayer(core.layer);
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
                case 5:
                    passTime(50);
                    break;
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


    /*
     * Executes one step of a menu-driven instruction list for a board game whose state lives in the
     * shared static Cell game. runInstruction first updates the instruction being left, then selects
     * the new one and dispatches on its kind. The kinds move slots along computed paths, roll chances
     * and dice, reorder slots that share a key, record results, and queue effects, sounds and redraws
     * on the scene reached through getRootCanvas. Several kinds depend on values that other kinds set
     * earlier, such as rollValue, hard, pathChoice and the instruction's pending flag. The integer
     * each branch produces decides menu.done, and the next call uses that flag.
     */
    public static short[][] grid;
    /**
     * Set to true when a kind 0 instruction starts, and cleared only in the kind 0 branch that
     * reuses a path already chosen.
     */
    public static boolean paused;
    /**
     * Written by kind 29 with the highest slot index, before the slots are reversed.
     */
    public static int lastSlot;
    public static boolean active;
    public static short lastKey;
    public Cursor cursor;
    public static short cursorX;
    public static boolean[] activeFlags;
    /**
     * Supplies the input handler for several queued effects and, in kind 25, the metrics that hold
     * totals and best scores.
     */
    /**
     * Set to 10 by kind 9.
     */
    public static short level;
    public static boolean muted;
    public static short cursorY;
    public Pane cameraState;
    // the key hash of each string id, for Engine.lookup; set with a text table that has keyed strings
    public static int[] hashKeys = new int[0];
    public static short lastWidth;
    public static byte byteMode;
    public static short lastHeight;
    public static final int[] offsetTable = new int[0];
    public static byte[] tableBytes;
    public static short lastCode;
    /**
     * Cleared by kind 7 before it checks the region.
     */
    public static boolean pendingCheck;
    /**
     * Indexed by slot type in kind 24 to give the base percentage of the hit chance.
     */
    public static final int[] hitChanceBase = {95, 90, 85, 80, 75, 70};
    public static Thread[] workerThreads;
    public static byte[] dataBytes;
    public static final int[] keyTable = new int[0];
    public static TimedActor[] actorList;
    public static short[] shortTable;
    public static PaletteData dialog;
    public static byte lastByte;
    public TimedActor activeSprite;
    public static Source defaultSource;
    /**
     * Holds the timeout set by kind 28: 1500 when the current slot is done, Integer.MAX_VALUE
     * otherwise.
     */
    public static int handoverTimeout;
    /**
     * Indexed by slot type in kind 24 to give the range that is subtracted from the base and then
     * scaled back in by the decaying fraction.
     */
    public static final int[] hitChanceRange = {10, 20, 30, 40, 45, 50};
    /**
     * The game state that almost every instruction kind reads and changes; each branch reads it
     * again rather than receiving it as an argument.
     */
    public static Cell game;
    /**
     * Kind 6 reads entry 6 to resume a channel at its stored position.
     */
    public static EffectSlot[] effectSlots;
    /**
     * Cleared when a kind 0 instruction starts.
     */
    public static boolean suspended;

    // Runs the menu instruction at the given position and records whether it finished.
    public static void runInstruction(final int selection, final Menu menu) {
        // The instruction being left is updated before selected is overwritten. It receives true
        // when its last run did not end with result 1. With no items, nothing is updated.
        if (LayoutUtil.hasItems(menu)) {
            final LayoutUtil previous = menu.items[menu.selected];
            setInstructionActive(!menu.done, previous);
        }
        // The new selection is stored even when the menu has no items, so a later call starts from
        // it.
        menu.selected = selection;
        // hasItems is checked again because it decides whether any instruction runs; without
        // items, menu.done keeps its old value.
        if (LayoutUtil.hasItems(menu)) {
            final LayoutUtil instruction = menu.items[menu.selected];
            int result = 0;
            // Every kind sets result, and menu.done becomes true only when result is 1. Kinds that
            // return their operand therefore finish only when that operand is 1.
            switch (instruction.kind) {
                case 0: {
                    final int operand = LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.activeGame;
                    final GameScene scene = LayoutUtil.getScene(getRootCanvas());
                    final Source source = scene.painter;
                    final Measurable measurable = (Measurable) lineAt(0, source);
                    final Tree tree = (Tree) lineAt(1, source);
                    final Effect effect = scene.cursor;
                    final Palette palette = source.palette;
                    final Grid board = game.grid;
                    // suspended is cleared, paused is set and the effect is activated before any
                    // path work starts.
                    suspended = false;
                    paused = true;
                    LayoutUtil.setFlag(true, effect.pointer);
                    effect.setActive(true);
                    LayoutUtil.setFlag(true, (Item) effect);
                    // A negative pathChoice means no path has been chosen yet. The first run
                    // computes the paths, chooses one and leaves paused set. A later run, once a
                    // choice exists, redraws the chosen path, finishes the instruction and clears
                    // paused.
                    final boolean hasChoice = game.pathChoice >= 0;
                    if (!hasChoice) {
                        final Slot slot = game.slots[game.current];
                        final short key = slot.key;
                        final short prevKey = slot.prevKey;
                        final int moves = slot.moves;
                        final Script[] paths = game.paths;
                        clearAll(paths, 14);
                        game.pathCount = collectRoutes(game.grid, key, prevKey, paths, moves + 1);
                        final Script[] sorted = game.paths;
                        final int count = game.pathCount;
                        // measure packs the origin with x in the high 16 bits and y in the low 16.
                        // For example, 0x00050003 gives x 5 and y 3.
                        final int origin = measurable.measure(game.slots[game.current].key);
                        final short originX = (short) (origin >> 16);
                        final short originY = (short) (origin & 0xFFFF);
                        // Sort the candidate paths by their distance from the current slot.
                        for (int first = 0; first < count - 1; ++first) {
                            for (int second = first + 1; second < count; ++second) {
                                // Two paths are swapped when the first is farther away, so the
                                // list ends in ascending distance from the origin. The double loop
                                // compares every pair, which takes quadratic time in count.
                                if (LayoutUtil.distance(sorted[first], originX, originY, measurable) > LayoutUtil.distance(sorted[second], originX, originY, measurable)) {
                                    final Script later = sorted[second];
                                    final Script earlier = sorted[first];
                                    // saved is built from earlier before earlier is overwritten by
                                    // later, and is then copied into later. This exchanges the two
                                    // entries inside the array that game.paths still refers to.
                                    final Script saved = new Script(earlier, 4);
                                    copyScript(later, earlier);
                                    copyScript(saved, later);
                                }
                            }
                        }
                        // For a finished cell the candidates are cut down to a single path that
                        // ends at the grid target, provided some path passes through it.
                        if (isFinishedCell(game)) {
                            final int pathCount = game.pathCount;
                            final Script[] candidates = game.paths;
                            final short target = LayoutUtil.getTarget(game.grid);
                            // Cut the first path that passes the target short at that step.
                            search:
                            for (int pathIndex = pathCount - 1; pathIndex >= 0; --pathIndex) {
                                final Script path = candidates[pathIndex];
                                // Steps run from the end down to index 1, so the last occurrence
                                // of the target in a path is used and step 0 never matches.
                                for (int step = lengthOf(path) - 1; step > 0; --step) {
                                    if (shortAt(step, path) == target) {
                                        final Script head = candidates[0];
                                        final Script found = candidates[pathIndex];
                                        if (head != found) {
                                            copyScript(found, head);
                                        }
                                        // Keeping step + 1 entries makes the target the last
                                        // entry, which the code below reads as the path's end. For
                                        // a five-entry path with the target at step 2, three
                                        // entries remain.
                                        LayoutUtil.setLength(step + 1, head);
                                        // With one path left, both choice loops below yield index
                                        // 0.
                                        game.pathCount = 1;
                                        break search;
                                    }
                                }
                            }
                        }
                        final int pathCount = game.pathCount;
                        final Grid pathGrid = game.grid;
                        final Script[] candidates = game.paths;
                        int choice;
                        // A finished cell picks the path whose end has the smallest computeOffset.
                        // Other cells score each path end twice with a random jitter and keep the
                        // lowest score.
                        if (isFinishedCell(game)) {
                            int best = 0;
                            int bestOffset = 99999;
                            // The scan starts at the last index and uses a strict comparison, so
                            // ties go to the higher index, which after the sort is the farther
                            // path. If no offset is below 99999, index 0 is chosen.
                            for (int pathIndex = pathCount - 1; pathIndex >= 0; --pathIndex) {
                                final Script path = candidates[pathIndex];
                                final int offset = computeOffset(shortAt(lengthOf(path) - 1, path), pathGrid);
                                if (offset < bestOffset) {
                                    bestOffset = offset;
                                    best = pathIndex;
                                }
                            }
                            choice = best;
                        } else {
                            final Slot current = game.slots[game.current];
                            int bestScore = 66666;
                            int best = 0;
                            for (int pathIndex = pathCount - 1; pathIndex >= 0; --pathIndex) {
                                final Script path = candidates[pathIndex];
                                final short end = shortAt(lengthOf(path) - 1, path);
                                int bonus;
                                // An end whose kind is 2 passes 6 as the bonus argument of the
                                // first score; any other end passes 0.
                                if (LayoutUtil.kindOf(end) == 2) {
                                    bonus = 6;
                                } else {
                                    bonus = 0;
                                }
                                // Both scores add LayoutUtil.roll(0, 5), so two runs from the same
                                // state can choose different paths. A score must fall below 66666
                                // to replace the default index 0.
                                final int score = LayoutUtil.scoreOf(pathGrid, end, end, bonus, -12345, current) + LayoutUtil.roll(0, 5);
                                if (score < bestScore) {
                                    bestScore = score;
                                    best = pathIndex;
                                }
                                final int altScore = LayoutUtil.scoreOf(pathGrid, end, end, 19, 0, current) + LayoutUtil.roll(0, 5);
                                if (altScore < bestScore) {
                                    bestScore = altScore;
                                    best = pathIndex;
                                }
                            }
                            choice = best;
                        }
                        // Storing a non-negative choice makes the next run of this instruction
                        // take the branch that reuses it.
                        game.pathChoice = choice;
                        LayoutUtil.setFlag(true, tree);
                        LayoutUtil.layoutSearch(game, tree, measurable, true, palette);
                        final Script chosen = LayoutUtil.currentScript(game);
                        // The chosen path's last entry is its destination. The palette is applied
                        // for that key and rollValue becomes the effect's target.
                        final short end = shortAt(lengthOf(chosen) - 1, chosen);
                        clearEffect(effect);
                        LayoutUtil.applyPalette(board, end, game, effect);
                        LayoutUtil.setTarget(game.rollValue, effect);
                    }
                    else {
                        LayoutUtil.setFlag(true, tree);
                        LayoutUtil.layoutSearch(game, tree, measurable, true, palette);
                        final Script chosen = LayoutUtil.currentScript(game);
                        final short end = shortAt(lengthOf(chosen) - 1, chosen);
                        clearEffect(effect);
                        LayoutUtil.applyPalette(board, end, game, effect);
                        // The slot moves to the chosen path's end, as kind 17 moves it a step.
                        LayoutUtil.setKey(end, end, countAt(end, game), game.slots[game.current]);
                        // Only this branch calls finishInstruction and clears paused.
                        finishInstruction(instruction);
                        paused = false;
                    }
                    saveFrame(tree);
                    final int pathTotal = game.pathCount;
                    final Script[] routes = game.paths;
                    final short currentKey = game.slots[game.current].key;
                    // Grow the tile list so that every path has a tile.
                    if (pathTotal > tree.tileCount) {
                        final Tile[] tiles = new Tile[pathTotal];
                        final int oldCount = tree.tileCount;
                        final Tile[] oldTiles = tree.tiles;
                        // New sprite tiles fill indices oldCount to pathTotal - 1, and the old
                        // tiles are copied to the front. With 2 old tiles and 5 paths, three tiles
                        // are created and indices 0 and 1 keep the originals.
                        for (int tileIndex = pathTotal - 1; tileIndex >= oldCount; --tileIndex) {
                            final RenderableEntity sprite = new RenderableEntity();
                            loadSprite(LayoutUtil.getResource(LayoutUtil.loadTask(147474), 32), sprite);
                            sprite.applyFrame();
                            final Tile tile = new Tile((short) (-6), (short) (-5), 6, 1);
                            setFrame(sprite.image, sprite.region, tile);
                            LayoutUtil.attach(tile, sprite);
                            tiles[tileIndex] = tile;
                        }
                        for (int tileIndex = oldCount - 1; tileIndex >= 0; --tileIndex) {
                            tiles[tileIndex] = oldTiles[tileIndex];
                        }
                        tree.tileCount = pathTotal;
                        tree.tiles = tiles;
                    }
                    // Each path gets the tile with the same index. The color call uses the low
                    // four bits of the tile's flags, and the tile is flagged false before it is
                    // attached and filled.
                    for (int tileIndex = pathTotal - 1; tileIndex >= 0; --tileIndex) {
                        final Script path = routes[tileIndex];
                        final short end = shortAt(lengthOf(path) - 1, path);
                        final Tile tile = tree.tiles[tileIndex];
                        LayoutUtil.setColor(67108864, tile.flags & 0xF, tile);
                        LayoutUtil.setFlag(false, tile);
                        LayoutUtil.attachItem((Line) tree, (Item) tile);
                        LayoutUtil.fillTile(tile, end, game, tree);
                        boolean dimmed;
                        // The final flag is true when the path ends at a key other than the
                        // current slot's, so only a path ending where the slot already stands
                        // keeps the flag false.
                        if (currentKey != end) {
                            dimmed = true;
                        }
                        else {
                            dimmed = false;
                        }
                        LayoutUtil.setFlag(dimmed, tile);
                    }
                    final Panel panel = LayoutUtil.getScene(getRootCanvas()).panel;
                    setPanelState(shortKeyOf(game.slots[game.current]), false, panel);
                    // result is the operand read at the start, so this instruction counts as done
                    // only when that operand is 1.
                    result = operand;
                    break;
                }
                case 2: {
                    readBranch(instruction);
                    final Cell game = GameCore.activeGame;
                    // The roll replaces the slot's moves, which kind 0 later passes as moves + 1
                    // to findPath. Returning 1 always marks the instruction done.
                    final int roll = computeRandomRoll(game);
                    game.slots[game.current].moves = roll;
                    // the value kind 21 shows, as kind 26 stores its roll
                    game.rollValue = roll;
                    result = 1;
                    break;
                }
                case 7: {
                    final int operand = LayoutUtil.readOperand(instruction);
                    pendingCheck = false;
                    final Screen region = getCurrentRegion();
                    final Cell game = GameCore.activeGame;
                    final int slotIndex = activeSlot(game);
                    final Effect effect = LayoutUtil.newEffect();
                    if (!LayoutUtil.isReady(effect)) {
                        LayoutUtil.setFlag(false, effect);
                    }
                    LayoutUtil.setFlag(true, (Item) effect);
                    // When the turn asks for a region check and the active slot lies outside the
                    // current region, the current task is resumed with true.
                    if (game.turn.checkRegion && !isInRegion(slotIndex, region)) {
                        resumeTask(true, LayoutUtil.currentTask());
                    }
                    // A finished cell also locks the scene's renderer.
                    if (isFinishedCell(game)) {
                        LayoutUtil.lockScene(LayoutUtil.getRenderer(LayoutUtil.getScene(getRootCanvas())));
                    }
                    result = operand;
                    break;
                }
                case 24: {
                    final int operand = LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.activeGame;
                    final Effect effect = LayoutUtil.getScene(getRootCanvas()).cursor;
                    final Slot slot = game.slots[game.current];
                    final InputHandler input = LayoutUtil.inputHandler();
                    LayoutUtil.applyPalette(game.grid, slot.targetKey, game, effect);
                    LayoutUtil.setFlag(true, (Item) effect);
                    if (!LayoutUtil.isActive(effect)) {
                        LayoutUtil.setFlag(true, effect.pointer);
                        effect.setActive(true);
                        LayoutUtil.setFlag(true, effect);
                    }
                    // In mode 1 the outcome is a success without a roll. In mode 0 a chance is
                    // computed from the slot's third stat and its type, then rolled against. Any
                    // other mode skips the roll and keeps success false.
                    boolean success = game.mode == 1;
                    int played;
                    if (game.mode != 0) {
                        played = 1;
                    }
                    else {
                        played = 0;
                    }
                    if (played == 0) {
                        final int steps = slot.stats.values[2];
                        final int type = slot.type;
                        int chance = 0;
                        // Chance in percent: base - range + range * (base / 100)^steps, kept as a reduced fraction.
                        if (steps <= 7) {
                            final int base = hitChanceBase[type];
                            final int range = hitChanceRange[type];
                            int numerator = 1;
                            int denominator = 1;
                            for (int step = 0; step < steps; ++step) {
                                final int nextNumerator = numerator * base;
                                final int nextDenominator = denominator * 100;
                                // Reducing by the gcd at each step keeps the fraction small. For
                                // base 80, the first step gives 80/100, reduced to 4/5, and the
                                // second gives 16/25.
                                final int divisor = (int) gcd(nextNumerator, nextDenominator);
                                numerator = nextNumerator / divisor;
                                denominator = nextDenominator / divisor;
                            }
                            // Java evaluates left to right, so the multiplication happens before
                            // the division. With base 80, range 40 and two steps, chance = 40 +
                            // 640 / 25 = 40 + 25 = 65, because integer division drops the
                            // fraction.
                            chance = base - range + range * numerator / denominator;
                        }
                        // The hit is recorded on the game through setRollOutcome, but only when a
                        // roll was made.
                        final boolean hit = LayoutUtil.roll(1, 100) <= chance;
                        success = hit;
                        setRollOutcome(hit, game);
                    }
                    RenderableEntity sprite;
                    // A success flags the secondary sprite true and shows it; a failure shows the
                    // primary sprite.
                    if (success) {
                        sprite = effect.secondary;
                        LayoutUtil.setFlag(true, sprite);
                    }
                    else {
                        sprite = effect.primary;
                    }
                    LayoutUtil.setFlag(false, effect.pointer);
                    LayoutUtil.showSprite(effect, sprite);
                    writePoint((short) 197, (short) 264, sprite);
                    // Success queues effect 5 and moves to op 6; failure queues effect 6 and moves
                    // to op 5. skipTo and queueOp always receive the same op.
                    int effectId = 6;
                    int nextOp = 5;
                    if (success) {
                        effectId = 5;
                        nextOp = 6;
                    }
                    queueEffect(effectId, 65536, 0, true, input);
                    skipTo(nextOp);
                    LayoutUtil.queueOp(nextOp, input);
                    result = operand;
                    break;
                }
                case 5: {
                    final int operand = LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.activeGame;
                    final Renderer renderer = LayoutUtil.getRenderer(LayoutUtil.getScene(getRootCanvas()));
                    // The rebuilt slot state is handed to the renderer with false, and then render
                    // 19 is queued.
                    LayoutUtil.setPanelStateOf(buildSlotState(game), false, renderer);
                    LayoutUtil.queueRender(19, 65536, false);
                    result = operand;
                    break;
                }
                case 16: {
                    LayoutUtil.readOperand(instruction);
                    // Controls are enabled and the result is always 0, so this kind never marks
                    // its instruction done; the operand is read but not used.
                    LayoutUtil.getSystem().controls.setEnabled(true);
                    final Effect effect = LayoutUtil.getScene(getRootCanvas()).cursor;
                    if (!LayoutUtil.isReady(effect)) {
                        LayoutUtil.setFlag(false, effect);
                    }
                    result = 0;
                    break;
                }
                case 10: {
                    // Only the operand is returned, so the instruction is done exactly when that
                    // operand is 1.
                    result = LayoutUtil.readOperand(instruction);
                    break;
                }
                case 11: {
                    LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.activeGame;
                    final int current = game.current;
                    final Slot slot = game.slots[current];
                    final Tree tree = (Tree) lineAt(1, LayoutUtil.getScene(getRootCanvas()).painter);
                    final int slotCount = game.slotCount;
                    final short key = slot.key;
                    // newOrder is one less than the count countAt reports for the slot's key,
                    // which is the last position among that many.
                    final int newOrder = countAt(key, game) - 1;
                    final int oldOrder = slot.order;
                    // Close the gap left by this slot among the others on the same key.
                    for (int slotIndex = slotCount - 1; slotIndex >= 0; --slotIndex) {
                        final Slot other = game.slots[slotIndex];
                        if (other.key == key) {
                            final int otherOrder = other.order;
                            // The current slot is not moved here, because its order equals
                            // oldOrder. If countAt reports 3 and the orders are 0, 1 and 2 with
                            // the current slot at 0, the others become 0 and 1 and the current
                            // slot takes 2.
                            if (otherOrder > oldOrder) {
                                final int lowered = otherOrder - 1;
                                other.position = lowered;
                                other.order = lowered;
                                LayoutUtil.layoutSlot(other, slotIndex, 2, 938, tree);
                            }
                        }
                    }
                    slot.position = newOrder;
                    slot.order = newOrder;
                    LayoutUtil.layoutSlot(slot, current, 2, 938, tree);
                    // A redraw is queued only when the slot's order actually changed. The result
                    // is always 0.
                    if (oldOrder != newOrder) {
                        LayoutUtil.queueRender(7, 65536, true);
                    }
                    result = 0;
                    break;
                }
                case 9: {
                    result = LayoutUtil.readOperand(instruction);
                    // Besides setting level, this kind hides the effect if it is not ready and
                    // disables and deactivates the panel.
                    level = 10;
                    final Effect effect = LayoutUtil.getScene(getRootCanvas()).cursor;
                    if (!LayoutUtil.isReady(effect)) {
                        LayoutUtil.setFlag(false, effect);
                    }
                    final Panel panel = LayoutUtil.getScene(getRootCanvas()).panel;
                    LayoutUtil.setFlag(true, panel);
                    setEnabledState(false, false, panel);
                    panel.setActive(false);
                    break;
                }
                case 8: {
                    final int operand = LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.activeGame;
                    int matched = 0;
                    // matched is set only for a finished cell at stage 24 whose current slot
                    // passes matchesTurn with 10. In that case op 8 is queued, 11 is skipped and
                    // sound 12 is queued; otherwise the instruction goes to dispatchOp.
                    if (isFinishedCell(game)) {
                        final Slot slot = currentSlot();
                        if (game.stage == 24 && matchesTurn(game, 10, slot)) {
                            matched = 1;
                        }
                        else {
                            matched = 0;
                        }
                    }
                    if (matched != 0) {
                        final Sound sound = LayoutUtil.getScene(getRootCanvas()).sound;
                        LayoutUtil.queueOp(8, instruction);
                        LayoutUtil.skip(11);
                        LayoutUtil.queueSound(12, 0, sound);
                    }
                    else {
                        dispatchOp(instruction);
                    }
                    result = operand;
                    break;
                }
                case 17: {
                    int unchanged = 0;
                    final Cell game = GameCore.activeGame;
                    final short key = game.slots[game.current].key;
                    short nextKey = key;
                    // The key advances through LayoutUtil.nextKey only when the grid reports state
                    // 3 for it; otherwise nextKey stays equal to the slot's key.
                    if (slotStateOf(key, gridOf(game)) == 3) {
                        final Grid grid = gridOf(game);
                        int state;
                        if (slotStateOf(key, grid) == 3) {
                            state = 1;
                        }
                        else {
                            state = 0;
                        }
                        if (state == 2) {
                            nextKey = LayoutUtil.nextKey(key, 0, grid);
                        }
                        else if (state == 0) {
                            nextKey = -1;
                        }
                        else {
                            nextKey = LayoutUtil.nextKey(key, 0, grid);
                        }
                    }
                    final Slot slot = game.slots[game.current];
                    // A changed key is written to the slot together with the count at the new key.
                    // An unchanged key makes the result 1. runBranch runs either way and its
                    // return value is dropped.
                    if (nextKey != slot.key) {
                        LayoutUtil.setKey(nextKey, nextKey, countAt(nextKey, game), slot);
                    }
                    else {
                        unchanged = 1;
                    }
                    runBranch(instruction);
                    result = unchanged;
                    break;
                }
                case 28: {
                    int operand = LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.activeGame;
                    final Slot slot = game.slots[game.current];
                    final boolean single = game.mode == 1;
                    // A new turn starts here: its kind 0 chooses a path afresh.
                    resetCell(game);
                    // The handover work runs only outside mode 1 and when there is more than one
                    // slot; otherwise the operand is forced to 1 so the instruction completes.
                    if (!single && game.slotCount != 1) {
                        final GameScene scene = LayoutUtil.getScene(getRootCanvas());
                        final Source source = scene.painter;
                        final Measurable measurable = (Measurable) lineAt(0, source);
                        final Sound sound = scene.sound;
                        final Effect effect = scene.cursor;
                        final int current = game.current;
                        // The bonus is cleared at every handover, so kind 18 finds no bonus unless
                        // something sets it again.
                        game.bonus = false;
                        setCellState(game, measurable, source.palette);
                        if (LayoutUtil.isClassicGame(game)) {
                            LayoutUtil.setHighlight(current, (Highlighter) scene.panel);
                        }
                        int timeout = Integer.MAX_VALUE;
                        if (isDone(slot)) {
                            timeout = 1500;
                        }
                        handoverTimeout = timeout;
                        int offset = 0;
                        if (isDone(game.slots[1])) {
                            offset = 4;
                        }
                        // soundId adds 4 when slot 1 is done. Variants map current 1, 2 and 3 to
                        // 1, 4 and 2, and any other value to 0. So current 2 with slot 1 done
                        // queues sound 6 with variant 4.
                        final int soundId = offset + current;
                        int variant = 0;
                        if (current == 1) {
                            variant = 1;
                        }
                        else if (current == 2) {
                            variant = 4;
                        }
                        else if (current == 3) {
                            variant = 2;
                        }
                        LayoutUtil.queueSound(soundId, variant, sound);
                        if (!LayoutUtil.isReady(effect)) {
                            LayoutUtil.setFlag(false, effect);
                        }
                    }
                    else {
                        operand = 1;
                    }
                    // For a finished cell, the slot state goes to the renderer through both the
                    // local setSlotState and the LayoutUtil one, whether or not the handover ran.
                    if (isFinishedCell(game)) {
                        final Renderer renderer = LayoutUtil.getRenderer(LayoutUtil.getScene(getRootCanvas()));
                        setSlotState(slot, renderer);
                        LayoutUtil.setSlotState(slot, renderer);
                    }
                    result = operand;
                    break;
                }
                case 19: {
                    result = readBranch(instruction);
                    break;
                }
                case 3: {
                    // Returns 0 without reading any operand.
                    result = 0;
                    break;
                }
                case 22: {
                    result = runBranch(instruction);
                    break;
                }
                case 20: {
                    LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.activeGame;
                    final Slot slot = game.slots[game.current];
                    // The roll runs from 1 up to the number of places, out of six, that the slot
                    // has not used.
                    int remaining = LayoutUtil.roll(1, 6 - usedCount(GameCore.activeGame, slot));
                    int choice = 0;
                    // Pick the n-th unused place, n being the roll.
                    for (int place = 0; place < 6; ++place) {
                        // Because && short-circuits, remaining drops only on unused places. With
                        // places 0 and 2 used and a roll of 2, place 1 brings remaining to 1 and
                        // place 3 brings it to 0, so place 3 is chosen. If no place qualifies,
                        // choice stays 0.
                        if (!slot.used[place] && --remaining <= 0) {
                            choice = place;
                            break;
                        }
                    }
                    setSlotChoice(choice, game);
                    result = 1;
                    break;
                }
                case 13: {
                    final int operand = LayoutUtil.readOperand(instruction);
                    final Renderer renderer = LayoutUtil.getRenderer(LayoutUtil.getScene(getRootCanvas()));
                    // The line at 49 from the loaded task is attached to the renderer and then
                    // detached, before effect 10 is queued and the slot state is redrawn with
                    // false.
                    final Line line = lineOf(LayoutUtil.loadTask(188439), 49);
                    LayoutUtil.attachItem((Line) renderer, (Item) line);
                    LayoutUtil.detach(line);
                    queueEffect(10, 65536, 0, true, GameCore.cache.input);
                    LayoutUtil.setPanelStateOf(buildSlotState(GameCore.activeGame), false, renderer);
                    result = operand;
                    break;
                }
                case 18: {
                    LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.activeGame;
                    // The bonus is consumed only when the current key is also valid. Status 2
                    // marks that case and 0 marks any other, while the result is always 0.
                    final boolean valid = game.bonus && LayoutUtil.isKeyValid(game.slots[game.current].key, game);
                    if (valid) {
                        game.bonus = false;
                    }
                    int status;
                    if (valid) {
                        status = 2;
                    }
                    else {
                        status = 0;
                    }
                    instruction.status = status;
                    result = 0;
                    break;
                }
                case 1: {
                    result = LayoutUtil.readInt(instruction);
                    break;
                }
                case 4: {
                    result = LayoutUtil.enterQuestion(instruction);
                    break;
                }
                case 27: {
                    final int operand = LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.activeGame;
                    final ShadeFilter filter = (ShadeFilter) lineAt(1, LayoutUtil.getScene(getRootCanvas()).painter);
                    // pending is set here and cleared by kind 21.
                    instruction.pending = true;
                    final int slotIndex = activeSlot(game);
                    // Only a place the current slot has not yet used gets the focus targets from
                    // the loaded task, the overlay region for the current slot and effect 14.
                    if (!game.slots[game.current].used[slotIndex]) {
                        final Task task = LayoutUtil.loadTask(172053);
                        final FocusTarget focusTarget = focusOf(task, 72);
                        final FocusTarget focusTarget2 = focusOf(task, 73);
                        LayoutUtil.queueTask(74, task);
                        LayoutUtil.setFocus(slotIndex, focusTarget);
                        LayoutUtil.setFocus(slotIndex, focusTarget2);
                        LayoutUtil.setRegion(filter.regions[GameCore.activeGame.current], filter.tint);
                        queueEffect(14, 65536, 0, true, GameCore.cache.input);
                        LayoutUtil.setFlag(true, filter.tint);
                    }
                    result = operand;
                    break;
                }
                case 25: {
                    LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.activeGame;
                    // The turn is deactivated first. The game becomes over when checkFinished
                    // holds, and an over flag already set stays set.
                    game.turn.active = false;
                    if (checkFinished(game)) {
                        game.over = true;
                    }
                    if (game.over) {
                        final GameStats metrics = GameCore.cache.progress.metrics;
                        game.over = true;
                        // When LayoutUtil.isClassicGame holds, totals[0] counts finished games and
                        // totals[1] counts those where current was 0; practice mode skips both.
                        // Otherwise the per-stage best and the progress totals are updated.
                        if (LayoutUtil.isClassicGame(game)) {
                            int first;
                            if (game.current == 0) {
                                first = 1;
                            }
                            else {
                                first = 0;
                            }
                            final int[] totals = metrics.state;
                            if (!getActiveState().practice) {
                                totals[0]++;
                                if (first != 0) {
                                    totals[1]++;
                                }
                            }
                        }
                        else {
                            Slot slot = game.slots[game.current];
                            // When the current slot is done, slot 0 is used as the source of the
                            // results key instead.
                            if (isDone(slot)) {
                                slot = game.slots[0];
                            }
                            final GameStats results = slot.results;
                            final short key = LayoutUtil.keyOf(results);
                            final int stage = game.stage;
                            int close;
                            // close is 1 when comparing the results key with the stage par returns
                            // at most 2.
                            if (LayoutUtil.compare(LayoutUtil.keyOf(results), game.par) <= 2) {
                                close = 1;
                            }
                            else {
                                close = 0;
                            }
                            // record is set only when the current slot is not done. It is true for
                            // a key below the stored best, or when no best exists, which is marked
                            // by -1.
                            if (!isDone(game.slots[game.current])) {
                                final int best = metrics.bests[stage];
                                boolean newRecord;
                                if (key >= best && best != -1) {
                                    newRecord = false;
                                }
                                else {
                                    newRecord = true;
                                }
                                game.record = newRecord;
                            }
                            final int[] bests = metrics.bests;
                            final int best = bests[stage];
                            // The stored best is capped at 99, so a key of 120 that replaces a
                            // missing best is stored as 99.
                            if (key < best || best == -1) {
                                short capped = 99;
                                if (key < 99) {
                                    capped = key;
                                }
                                bests[stage] = capped;
                            }
                            final int[] totals = metrics.state;
                            // totals[2] keeps the highest stage reached with a close result, and
                            // totals[3] keeps the latest such stage.
                            if (stage > totals[2] && close != 0) {
                                totals[2] = stage;
                            }
                            if (close != 0) {
                                metrics.state[3] = stage;
                            }
                        }
                    }
                    else {
                        // Outside mode 1, play passes to the index clampIndex returns for current
                        // + 1 within 0 to slotCount - 1, and rounds increases each time that index
                        // is 0.
                        int single;
                        if (game.mode == 1) {
                            single = 1;
                        }
                        else {
                            single = 0;
                        }
                        if (single == 0) {
                            final int next = clampIndex(game.current + 1, 0, game.slotCount - 1);
                            game.current = next;
                            if (next == 0) {
                                game.rounds++;
                            }
                        }
                    }
                    // The result is always 1, so this kind always completes.
                    result = 1;
                    break;
                }
                case 14: {
                    final int operand = LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.activeGame;
                    final Grid board = game.grid;
                    final GameScene scene = LayoutUtil.getScene(getRootCanvas());
                    final Source source = scene.painter;
                    final Tree tree = (Tree) lineAt(1, source);
                    final Measurable measurable = (Measurable) lineAt(0, source);
                    final Panel panel = scene.panel;
                    final Palette palette = source.palette;
                    // The grid is set first to the board target and then to key 0, and the flag at
                    // key 0 is cleared, before the panel is hidden and deactivated.
                    LayoutUtil.setGrid(LayoutUtil.getTarget(board), game, measurable, palette);
                    LayoutUtil.setGrid((short) 0, game, measurable, palette);
                    LayoutUtil.setGridFlag((short) 0, false, game, tree);
                    LayoutUtil.setFlag(false, (Item) scene.panel);
                    LayoutUtil.setFlag(false, (Item) panel);
                    panel.setActive(false);
                    final Effect effect = scene.cursor;
                    if (!LayoutUtil.isReady(effect)) {
                        LayoutUtil.setFlag(false, effect);
                    }
                    // A finished cell gets the text at 81 from the loaded task with stage + 1 as
                    // its argument, so stage 0 is shown as 1; the sound plays it at volume 20.
                    if (isFinishedCell(game)) {
                        final Script text = new Script(textOf(LayoutUtil.loadTask(188439), 81), 2);
                        LayoutUtil.setArgument(text, 0, new Script(GameCore.activeGame.stage + 1, 2));
                        final Sound sound = scene.sound;
                        sound.volume = 20;
                        setSound(text, sound);
                        LayoutUtil.setFlag(true, sound);
                    }
                    result = operand;
                    break;
                }
                case 12: {
                    LayoutUtil.readOperand(instruction);
                    // The operand is read and the result is always 1.
                    result = 1;
                    break;
                }
                case 15: {
                    LayoutUtil.readOperand(instruction);
                    // kind 26 reads hard to pick effect 17 and the 4000-tick period.
                    GameCore.activeGame.hard = true;
                    result = 1;
                    break;
                }
                case 26: {
                    // The operand comes from LayoutUtil.roll on the instruction. A separate roll
                    // on the game becomes rollValue, which kinds 0, 6 and 21 read later.
                    final int operand = LayoutUtil.enterQuestion(instruction);
                    final Cell game = GameCore.activeGame;
                    final Sheet sheet = LayoutUtil.getSheet();
                    final int rolled = LayoutUtil.roll(GameCore.activeGame);
                    game.rollValue = rolled;
                    // The roll is how far the current slot goes, as kind 2's is.
                    game.slots[game.current].moves = rolled;
                    LayoutUtil.setLevel(rolled, sheet);
                    final InputHandler input = GameCore.cache.input;
                    LayoutUtil.setFlag(true, sheet.pointer);
                    sheet.setActive(true);
                    final Line line = lineOf(sheet.layout, 49);
                    LayoutUtil.attachItem((Line) sheet, (Item) line);
                    writePoint((short) 176, (short) 1, line);
                    final Pointer pointer = sheet.pointer;
                    LayoutUtil.attachItem((Line) sheet, (Item) pointer);
                    writePoint((short) 195, (short) 20, pointer);
                    final int ticks = game.ticks;
                    // offset is ticks modulo 2000, or modulo 4000 when hard. Ticks of 2500 give
                    // 500 normally and 2500 when hard, and both queued effects start at that
                    // offset.
                    int offset = ticks % 2000;
                    if (game.hard) {
                        offset = ticks % 4000;
                    }
                    int effectId;
                    if (game.hard) {
                        effectId = 17;
                    }
                    else {
                        effectId = 16;
                    }
                    queueEffect(effectId, 65536, offset, false, input);
                    queueEffect(10, 65536, offset, true, input);
                    LayoutUtil.lockScene(LayoutUtil.getRenderer(LayoutUtil.getScene(getRootCanvas())));
                    result = operand;
                    break;
                }
                case 23: {
                    final int operand = LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.activeGame;
                    final Renderer renderer = LayoutUtil.getRenderer(LayoutUtil.getScene(getRootCanvas()));
                    // The slot state is passed with true, unlike the false used by kinds 5 and 13,
                    // and render 20 is then queued.
                    LayoutUtil.setPanelStateOf(buildSlotState(game), true, renderer);
                    final Renderer renderer2 = LayoutUtil.getRenderer(LayoutUtil.getScene(getRootCanvas()));
                    LayoutUtil.setPanelStateOf(buildSlotState(game), true, renderer2);
                    LayoutUtil.queueRender(20, 65536, false);
                    result = operand;
                    break;
                }
                case 21: {
                    final int value = LayoutUtil.readInt(instruction);
                    final Cell game = GameCore.activeGame;
                    final Animator animator = LayoutUtil.getScene(getRootCanvas()).animator;
                    // The animator's pointer shows the rollValue stored by kind 26 and is then
                    // reset. pending, set by kind 27, is cleared, and the value from readInt is
                    // returned.
                    final int rollValue = game.rollValue;
                    final Pointer pointer = animator.pointer;
                    pointer.value = rollValue;
                    LayoutUtil.reset(pointer);
                    final Effect effect = LayoutUtil.getScene(getRootCanvas()).cursor;
                    if (!LayoutUtil.isReady(effect)) {
                        LayoutUtil.setFlag(false, effect);
                    }
                    instruction.pending = false;
                    result = value;
                    break;
                }
                case 6: {
                    final int operand = LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.activeGame;
                    final TurnState turn = game.turn;
                    final Effect effect = LayoutUtil.newEffect();
                    final InputHandler input = LayoutUtil.inputHandler();
                    LayoutUtil.setFlag(true, (Item) effect);
                    LayoutUtil.setTarget(game.rollValue, effect);
                    showEffect(true, effect);
                    // When isClassicGame holds, the effect pointer and the effect are deactivated;
                    // otherwise the scene is locked.
                    if (LayoutUtil.isClassicGame(game)) {
                        LayoutUtil.setFlag(false, effect.pointer);
                        effect.setActive(false);
                    }
                    else {
                        LayoutUtil.lockScene(LayoutUtil.getRenderer(LayoutUtil.getScene(getRootCanvas())));
                    }
                    // A blocked game only queues effect 6 and replays its channel. Playback
                    // resumes at the slot's stored position when the clip is playing and starts
                    // from 0 otherwise.
                    if (LayoutUtil.isBlocked(game)) {
                        queueEffect(6, 65536, 0, false, input);
                        final EffectSlot effectSlot = effectSlots[6];
                        final Channel channel = effectSlot.channel;
                        int position;
                        if (LayoutUtil.isPlaying(LayoutUtil.getClip(channel))) {
                            position = effectSlot.position;
                        }
                        else {
                            position = 0;
                        }
                        channel.position = position;
                        channel.play(0, 0);
                    }
                    else {
                        // When the frame from selectedIndex differs from the turn's selection, the
                        // primary sprite switches to it. The secondary sprite shows the
                        // selection's frame, and the line from layout 170 is placed at the
                        // sprite's x minus 14 and y minus 13.
                        final int selected = turn.selection;
                        final int frameIndex = selectedIndex(effect);
                        if (frameIndex != selected) {
                            writePoint((short) 0, (short) 0, effect.primary);
                            LayoutUtil.setImage(effect.frames[frameIndex], effect.primary);
                        }
                        final Layer layer = (ImageLayer) LayoutUtil.findChild(80, effect.layout);
                        layer.image = effect.frames[frameIndex];
                        layer.offset = 0;
                        final RenderableEntity sprite = effect.secondary;
                        LayoutUtil.setFlag(false, sprite);
                        writePoint((short) 0, (short) 0, sprite);
                        LayoutUtil.setImage(effect.frames[selected], sprite);
                        final Line line = lineOf(effect.layout, 170);
                        LayoutUtil.attachItem((Line) effect, (Item) line);
                        writePoint((short) (LayoutUtil.getX(sprite) - 14), (short) (getY(sprite) - 13), line);
                        // Outside mode 1, a finished cell sets the scene effect's level to 1
                        // through a Sheet cast.
                        if (isFinishedCell(game)) {
                            int single;
                            if (game.mode == 1) {
                                single = 1;
                            }
                            else {
                                single = 0;
                            }
                            if (single == 0) {
                                LayoutUtil.setLevel(1, (Sheet) LayoutUtil.getScene(getRootCanvas()).cursor);
                            }
                        }
                        // Mode 1 queues effect 10 and then effect 5; every other mode queues
                        // effect 6.
                        int effectId = 6;
                        if (game.mode == 1) {
                            effectId = 5;
                            queueEffect(10, 65536, 0, true, input);
                        }
                        queueEffect(effectId, 65536, 0, false, input);
                    }
                    // The turn goes on by the pick, which the question's state (9 in both lists)
                    // holds: by op 6 when right, by op 5 when wrong, and to the turn's end (11)
                    // when it ends the game.
                    skipTo(checkFinished(game) ? 11 : menu.items[9].matched ? 6 : 5);
                    result = operand;
                    break;
                }
                case 29: {
                    final int operand = LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.activeGame;
                    final int last = game.slotCount - 1;
                    final GameScene scene = LayoutUtil.getScene(getRootCanvas());
                    final Tree tree = (Tree) lineAt(1, scene.painter);
                    LayoutUtil.setFlag(false, (Item) scene.panel);
                    final Effect effect = scene.cursor;
                    if (!LayoutUtil.isReady(effect)) {
                        LayoutUtil.setFlag(false, effect);
                    }
                    // The 500 delay comes before the reorder, and lastSlot records the highest
                    // slot index.
                    LayoutUtil.delay(500);
                    lastSlot = last;
                    // Reverse the slot order and animate every slot to its new place.
                    for (int slotIndex = last; slotIndex >= 0; --slotIndex) {
                        // Each slot's order becomes last - slotIndex, so with four slots, slot 3
                        // takes order 0 and slot 0 takes order 3. Every slot also gets setKey with
                        // 0 and is animated over the same timings.
                        final int order = last - slotIndex;
                        final Slot slot = game.slots[slotIndex];
                        slot.position = order;
                        slot.order = order;
                        LayoutUtil.setKey((short) 0, slot.key, order, slot);
                        LayoutUtil.animateSlot(slot, slotIndex, 500, 5, 1000, tree);
                    }
                    LayoutUtil.setGridFlag((short) 0, true, game, tree);
                    result = operand;
                    break;
                }
                default: {
                    // Any kind not listed ends the game, sets the turn state to 2 and returns 1.
                    LayoutUtil.readOperand(instruction);
                    final Cell game = GameCore.activeGame;
                    game.ended = true;
                    game.turn.state = 2;
                    result = 1;
                    break;
                }
            }
            // Only a result of exactly 1 sets done. The next call passes the inverse of done to
            // setInstructionActive for this instruction.
            menu.done = (result == 1);
        }
    }

    /*
     * The open list is a table of states (GameEngine.initNodeTable puts each kind at its index)
     * and runInstruction the transition into one, which runs the exit of the state left. A state
     * is left once it is done (its run gave 1) or finished afterwards (its operand set to 1 by an
     * actor it started coming to its end, by kind 0's confirming run or by processPending), and
     * at once when nothing holds it: no actor in progress, no path being chosen (paused), no
     * handover timeout (handoverTimeout) running and no question (types 4 and 26) left unanswered. A
     * player's confirm (menu.handled) finishes the state; a path choice is first run again, as
     * kind 0 is written for. The next state is the one a kind skipped to (LayoutUtil.nextOp,
     * 0 for none: index 0 only starts the list), else the plainest turn that the kinds support:
     * classic: 14 stage text, 29 order, 28 handover, 2 roll, 21 its value, 0 path, 11 landing,
     * 18 bonus, 20 place, 27 its focus, 16 controls, 7, 4 question, 6 the pick against the right
     * answer, which goes on by the pick: right (6): 9, 8 (a win skips to 11), 28 handover; wrong
     * (5): 22, 25 turn end (next player or game over), 28.
     * grid: 14, 29, 28 handover, 7, 26 question and roll, 6; right: 9, 0 path, 17 slide, 11
     * landing, 5, 13, 23 slot state, 8, 28; wrong: 22, 25, 28. States no turn reaches go on to
     * the next index.
     */
    public static final int[][] nextStates = {
        {1, 2, 16, 15, 3, 11, 12, 8, 9, 10, 11, 2, 2, 20, 15, 13, 17, 4, 19, 20, 7},
        {1, 2, 8, 17, 13, 11, 4, 8, 9, 10, 11, 2, 2, 3, 15, 16, 17, 18, 19, 12}
    };

    // One step of the game's open list, each tick of the loop.
    public static void runList(Menu menu) {
        final LayoutUtil current = LayoutUtil.entryOf(menu);
        if (isFinished(activeGame) && current.kind == 28) {
            // The handover after the game's end is its last state: its exit fills the result panel.
            setInstructionActive(!menu.done, current);
            menu.open = false;
        } else if (menu.handled) {
            // the player's confirm finishes the state; a path choice's confirming run does it
            menu.handled = false;
            if (paused) {
                runInstruction(menu.selected, menu);
            } else {
                LayoutUtil.finish(current);
            }
        } else if (menu.done || current.operand == 1) {
            int next = LayoutUtil.nextOp;
            if (next == 0) {
                next = nextStates[LayoutUtil.isRoundBoard(activeGame) ? 0 : 1][menu.selected];
            }
            LayoutUtil.nextOp = 0;
            handoverTimeout = 0;
            // A state the list comes back to is not finished yet.
            menu.items[next].operand = 0;
            runInstruction(next, menu);
        } else if (!paused && (handoverTimeout <= 0 || handoverTimeout == Integer.MAX_VALUE) && !actorInProgress()
                && (current.type != 4 && current.type != 26 || activeGame.options.locked)) {
            LayoutUtil.finish(current);
        }
    }

    public static boolean actorInProgress() {
        for (int i = 0; i < actorList.length; i++) {
            if (actorList[i] != null && LayoutUtil.isSlotValid(i) && isInProgress(i, cache.input)) {
                return true;
            }
        }
        return false;
    }

    // The timer event: a tick of the running game, whose queued actors' counters count the
    // milliseconds at their rate (16.16) up to their limit, and whose handover timeout runs down.
    public static void passTime(int millis) {
        if (game == null) {
            return;
        }
        game.ticks += millis;
        if (handoverTimeout > 0 && handoverTimeout < Integer.MAX_VALUE) {
            handoverTimeout -= millis;
        }
        for (int i = 0; i < actorList.length; i++) {
            final TimedActor actor = actorList[i];
            if (actor != null && actor.enabled && LayoutUtil.isSlotValid(i)
                    && isTracked(actor.counter, appContext.mainView.queue) && actor.counter.value < actor.limit) {
                actor.counter.value += (int) ((long) actor.rate * millis >> 16);
            }
        }
    }



    /*
     * Holds the game's shared static state and three routines that use it. handleAction takes an
     * action code for an open menu, switches on the type of the menu's layout entry and updates the
     * active Cell, its option list, sound and listing visibility and settings flags, reporting whether
     * the action was consumed. readValue rebuilds a tagged object graph from a Task stream, recursing
     * for nested values and resolving back-references into parent tasks' exports and earlier values.
     * atan is a standalone fixed-point arctangent. activeGame, cache, finished, paused and lastAction are
     * the statics handleAction reads or writes.
     */
    /**
     * Set to true by handleAction whenever an entry of type 0 moves the active cell's position.
     */
    public static int counter2;
    public static short mark;
    /**
     * handleAction takes the result style for shown results and the fallback back command for
     * unhandled action 5 from this object.
     */
    /**
     * Type 9 entries store the latest action code here, other than 5 and 9, before calling
     * LayoutUtil.reset.
     */
    public static int lastAction;
    public Viewport drawState;
    public static final int[] colorTable = new int[0];
    public static final int[] kerningTable = new int[0];
    public static byte[] buffer2;
    public static short offset;
    public static StringBuffer logBuffer;
    public static final int[] heightTable = new int[0];
    public static Font defaultFont;
    public static short[] glyphAdvance;
    /**
     * The cell that handleAction reads and mutates: its entries at index, its option list, its
     * path choice over its path count, and its stage and value.
     */
    public static Cell activeGame;
    /**
     * When true, entries of type 0 ignore navigation and activation just as a blocked current
     * entry does.
     */
    public static boolean finished;

    /**
     * Returns false without doing anything unless the menu is open. Otherwise each entry type
     * yields a code: 0 means handled, 1 means handled and also sets menu.handled, 2 means not
     * handled. The method returns true for codes 0 and 1.
     */
    public static boolean handleAction(int action, Menu menu) {
        boolean handled = false;
        if (LayoutUtil.isOpen(menu)) {
            final Channel[] channels = LayoutUtil.channels();
            // States 8 and 9 lock the option list and finish state 8, but only while channel 20 is
            // enabled.
            if (action == 1 && channels[20].enabled) {
                final Cell cell = GameCore.activeGame;
                final int key = menu.selected;
                if (key == 8 || key == 9) {
                    cell.options.locked = true;
                    LayoutUtil.finish(8, menu);
                }
            }
            else if (action == 0 && channels[20].enabled) {
                final int wrapIndex = wrapIndex(GameCore.activeGame.options.level + 1, 0, 5);
                final int key = menu.selected;
                final Cell cell = GameCore.activeGame;
                if (key == 8 || key == 9) {
                    // Only indices 0 to 5 pass this test. An index outside that range still
                    // finishes the menu but leaves pendingIndex and the lock unchanged.
                    if (wrapIndex >= 0 && wrapIndex < 9 && wrapIndex < 6) {
                        cell.pendingIndex = wrapIndex;
                        cell.options.locked = true;
                    }
                    LayoutUtil.finish(8, menu);
                }
            }
            // Action 9 in state 4 with an empty current entry runs instruction 6 and returns true at
            // once, so neither the entry switch nor the menu.handled update runs.
            if (action == 9) {
                final Cell cell = GameCore.activeGame;
                if (isCellEmpty(cell.entries[cell.index]) && menu.selected == 4) {
                    runInstruction(6, menu);
                    return true;
                }
            }
            final LayoutUtil entry = LayoutUtil.entryOf(menu);
            int result;
            switch (entry.type) {
                case 0: {
                    int outcome = 2;
                    // With one path or none there is nothing to step through, so the navigation
                    // branch below is skipped.
                    final boolean single = GameCore.activeGame.pathCount <= 1;
                    final Cell cell = GameCore.activeGame;
                    final boolean blocked = isBlocked(cell.entries[cell.index]) || GameCore.finished;
                    if (!blocked) {
                        // Actions 0 and 2 step the chosen path back by one and actions 1 and 3
                        // step it forward. wrapIndex keeps the result between 0 and pathCount - 1.
                        if (!single && (action == 2 || action == 0 || action == 3 || action == 1)) {
                            final boolean forward = action == 3 || action == 1;
                            final Cell current = GameCore.activeGame;
                            final int position = current.pathChoice;
                            int step;
                            if (forward) {
                                step = 1;
                            }
                            else {
                                step = -1;
                            }
                            current.pathChoice = wrapIndex(position + step, 0, current.pathCount - 1);
                            final Cell target = GameCore.activeGame;
                            final Source source = LayoutUtil.screenOf(getRootCanvas()).painter;
                            final Line tree = elementAt(0, source);
                            final Tree leaf = (Tree) elementAt(1, source);
                            final Effect effect = LayoutUtil.screenOf(getRootCanvas()).cursor;
                            if (LayoutUtil.isActive(effect)) {
                                LayoutUtil.setActive(false, effect);
                            }
                            // The cell is marked paused, the leaf is appended, and then the cell
                            // is attached to the first two lines of the root screen's source.
                            GameCore.paused = true;
                            appendLast(leaf);
                            LayoutUtil.attach(target, leaf, tree, true, source.tag);
                            outcome = 0;
                        }
                        // Activation with action 4 does not depend on the single-item check, so a
                        // one-item cell can still be activated.
                        if (action == 4) {
                            outcome = activate(entry);
                        }
                    }
                    result = outcome;
                    break;
                }
                case 1:
                case 21: {
                    result = 2;
                    if (action == 4) {
                        // The current transition is captured before page 12 is shown, then bound
                        // to that page and started. Action 4 is reported as handled even when page
                        // 12 is not loaded.
                        if (LayoutUtil.isLoaded(12)) {
                            final Transition transition = LayoutUtil.currentTransition();
                            LayoutUtil.setState(0, entry);
                            showPage(12);
                            LayoutUtil.bindTransition(12, transition);
                            startTransition(13, 65536, 0, false, transition);
                        }
                        result = 0;
                    }
                    break;
                }
                case 4:
                case 26: {
                    int outcome = 0;
                    final Effect effect = LayoutUtil.currentEffect();
                    final OptionList options = GameCore.activeGame.options;
                    final int previous = options.selected;
                    int selected = previous;
                    final int last = options.size - 1;
                    boolean confirm = false;
                    // A locked option list answers every action with code 2. Unlocked, actions 3
                    // and 2 step the selection, 4 confirms the current choice, 6 to 8 select and
                    // confirm directly, and anything else is unhandled.
                    if (!options.locked) {
                        if (action == 3) {
                            selected = wrapIndex(previous + 1, 0, last);
                        }
                        else if (action == 2) {
                            selected = wrapIndex(previous - 1, 0, last);
                        }
                        else if (action != 6 && action != 7 && action != 8) {
                            if (action == 4) {
                                confirm = true;
                            }
                            else {
                                outcome = 2;
                            }
                        }
                        else if (action != 8 || last >= 2) {
                            // For example, action 7 selects index 1 and confirms it.
                            selected = action - 6;
                            confirm = true;
                        }
                    }
                    else {
                        outcome = 2;
                    }
                    // selectOption is called only when the selection actually changed, so a direct
                    // pick of the option already selected does not trigger it.
                    if (previous != selected) {
                        options.selected = selected;
                        selectOption(selected, options, effect);
                    }
                    if (confirm) {
                        final Cell cell = GameCore.activeGame;
                        final OptionList current = cell.options;
                        // An answer is correct when the emptiness test on the current effect
                        // equals the list's answer flag. A correct answer calls applyChoice and
                        // shows page 2 whatever applyChoice returns. A wrong answer shows no
                        // result and only pauses 500 while running. A confirmed answer always
                        // yields code 1.
                        final boolean correct = isCellEmpty(LayoutUtil.currentEffect()) == current.answer;
                        LayoutUtil.setMatch(correct, entry);
                        // kind 6 shows the pick, its effect's target being the game's roll value
                        cell.rollValue = selected;
                        // The answer closes the question and is scored for the current player.
                        current.locked = true;
                        recordAttempt(correct, attemptOf(cell));
                        int page = -1;
                        if (correct) {
                            if (!applyChoice(cell.entries[cell.index], cell)) {
                                page = 2;
                            }
                            else {
                                page = 2;
                            }
                        }
                        else if (isRunning()) {
                            LayoutUtil.pause(500);
                        }
                        if (page != -1) {
                            LayoutUtil.showResult(page, false, GameCore.cache.resultStyle);
                        }
                        outcome = 1;
                    }
                    result = outcome;
                    break;
                }
                case 5: {
                    int outcome = 2;
                    final Sound sound = LayoutUtil.screenOf(getRootCanvas()).sound;
                    // Hides a visible sound and records the entry in the settings flags. For
                    // example, bitIndex 3 ORs in 8.
                    if (action == 4 && sound.visible) {
                        outcome = 0;
                        LayoutUtil.setSoundVisible(false, sound);
                        final Settings settings = getActiveState();
                        final int bit = LayoutUtil.bitIndex(entry);
                        settings.flags |= 1 << bit;
                    }
                    result = outcome;
                    break;
                }
                case 8: {
                    int outcome = 2;
                    final GameScene screen = LayoutUtil.screenOf(getRootCanvas());
                    final Cell cell = GameCore.activeGame;
                    final Sound sound = screen.sound;
                    // Sound ids 8 to 18 inclusive qualify. Flag 0x400 is set and the entry's
                    // state, target and pending work are processed in that order.
                    if (action == 4 && sound.id < 19 && sound.id >= 8) {
                        outcome = 0;
                        getActiveState().flags |= 0x400;
                        LayoutUtil.setSoundVisible(false, sound);
                        LayoutUtil.applyState(LayoutUtil.stateOf(entry), entry);
                        LayoutUtil.open(LayoutUtil.targetOf(entry));
                        processPending(entry);
                    }
                    // Only the round board has a listing.
                    else if ((action == 4 || action == 5) && screen.listing != null && screen.listing.visible) {
                        int scroll = -32;
                        final ListingPanel listing = LayoutUtil.screenOf(getRootCanvas()).listing;
                        showPage(8);
                        LayoutUtil.setListingVisible(false, listing);
                        if (action == 4) {
                            if (isFlagSet(cell)) {
                                final Cell current = GameCore.activeGame;
                                int stage = current.stage;
                                // The stage advances, bounded by wrapIndex to 0 to 24, only when
                                // LayoutUtil.level() is 2 or less. Otherwise the current stage is
                                // kept.
                                if (LayoutUtil.level() <= 2) {
                                    stage = wrapIndex(current.stage + 1, 0, 24);
                                }
                                final GameStats slot = openSlot(getActiveState().slot);
                                final boolean locked = getActiveDisplay().locked;
                                int low;
                                // A locked display forces both bounds to 6. Otherwise they come
                                // from the opened slot through slotValue, with false for low and
                                // true for high.
                                if (locked) {
                                    low = 6;
                                }
                                else {
                                    low = slotValue(false, slot);
                                }
                                int high;
                                if (locked) {
                                    high = 6;
                                }
                                else {
                                    high = slotValue(true, slot);
                                }
                                // The table entry at the stage index must be an Integer for this
                                // cast and unboxing to succeed.
                                final int intValue = (Integer) LayoutUtil.lookup(stage, LayoutUtil.table(204825));
                                current.stage = stage;
                                current.value = intValue;
                                final Grid payload = getPayload(current);
                                payload.low = low;
                                payload.high = high;
                            }
                            updateWithFlag(cell);
                            scroll = -90;
                        }
                        else {
                            regionOf(LayoutUtil.current());
                        }
                        getRootCanvas().scroll(scroll);
                        outcome = 0;
                    }
                    result = outcome;
                    break;
                }
                case 9: {
                    int outcome = 2;
                    // Actions 5 and 9 yield code 1. Any other action is stored and triggers a
                    // reset, but only actions 0 to 3 are passed to move and handled.
                    if (action != 5 && action != 9) {
                        GameCore.lastAction = action;
                        LayoutUtil.reset();
                        if (action >= 0 && action <= 3) {
                            LayoutUtil.move(action, 1, entry);
                            outcome = 0;
                        }
                    }
                    else {
                        outcome = 1;
                    }
                    result = outcome;
                    break;
                }
                case 14: {
                    int outcome = 2;
                    final Sound sound = LayoutUtil.screenOf(getRootCanvas()).sound;
                    // Uses the same sound-id range as type 8 but only records the entry's flag bit
                    // and hides the sound.
                    if (action == 4 && sound.id < 19 && sound.id >= 8) {
                        final Settings settings = getActiveState();
                        final int bit = LayoutUtil.bitIndex(entry);
                        settings.flags |= 1 << bit;
                        LayoutUtil.setSoundVisible(false, sound);
                        outcome = 0;
                    }
                    result = outcome;
                    break;
                }
                case 16: {
                    result = 2;
                    final Item item = LayoutUtil.selectedItem();
                    // Consumes action 4 only while the selected item is visible, and deactivates
                    // the item's owner.
                    if (action == 4 && item.visible) {
                        LayoutUtil.selectedItem().owner.setActive(false);
                        result = 0;
                    }
                    break;
                }
                case 17:
                case 22: {
                    int outcome = 2;
                    final Sound sound = LayoutUtil.screenOf(getRootCanvas()).sound;
                    // Unlike type 5, this checks the visibility of the sound's track rather than
                    // of the sound itself.
                    if (action == 4 && sound.track.visible) {
                        outcome = 0;
                        LayoutUtil.setSoundVisible(false, sound);
                        final Settings settings = getActiveState();
                        final int bit = LayoutUtil.bitIndex(entry);
                        settings.flags |= 1 << bit;
                    }
                    result = outcome;
                    break;
                }
                case 27: {
                    int outcome = 2;
                    final Sound sound = LayoutUtil.screenOf(getRootCanvas()).sound;
                    // Code 1 here marks the menu as handled without setting any settings flag.
                    if (action == 4 && sound.track.visible) {
                        LayoutUtil.setSoundVisible(false, sound);
                        outcome = 1;
                    }
                    result = outcome;
                    break;
                }
                case 28: {
                    result = 2;
                    if (action == 4) {
                        // The code comes straight from LayoutUtil.confirm, so it may be 0, 1 or 2.
                        result = LayoutUtil.confirm();
                    }
                    break;
                }
                default: {
                    result = 2;
                    break;
                }
            }
            // Any action 5 that no entry type consumed falls back to the cache's back command and
            // counts as handled.
            if (result == 2 && action == 5) {
                runCommand(-36, GameCore.cache.backCommand);
                result = 0;
            }
            // menu.handled only ever turns on here; a later code 0 or 2 never clears it.
            menu.handled = menu.handled || result == 1;
            handled = result != 2;
        }
        return handled;
    }

    /**
     * The leading short selects the form: 0 means an inline object follows, 1 means null, and 2 or
     * more is a back-reference. Inline objects are stored in task.values in the order they are
     * read.
     */
    public static Object readValue(final byte type, final boolean readType, final boolean reserved, final Task task) {
        final short reference = readShort(task);
        if (reference == 0) {
            // The caller's type is used unless readType is set, in which case the kind byte comes
            // from the stream.
            byte kind = type;
            if (readType) {
                kind = LayoutUtil.readByte(task);
            }
            // The slot is claimed before the body is read, so nested values read during the body
            // get later indices. The object is written into it only once complete.
            final int index = task.count;
            task.count = index + 1;
            final Object[] values = task.values;
            Object o;
            switch (kind) {
                case 1: {
                    o = new Boolean(LayoutUtil.readByte(task) != 0);
                    break;
                }
                case 2: {
                    o = new Byte(LayoutUtil.readByte(task));
                    break;
                }
                case 3: {
                    o = new Short(readShort(task));
                    break;
                }
                case 5: {
                    o = new Integer(LayoutUtil.readInt(task));
                    break;
                }
                case 33: {
                    final ImagePalette palette = new ImagePalette();
                    o = palette;
                    // The stream gives a count n and then n * 3 + 4 shorts follow. For example, n
                    // = 2 reads 10 shorts.
                    palette.data = readShortArray(readShort(task) * 3 + 4, task);
                    break;
                }
                case 35: {
                    final Script script = new Script(2);
                    o = script;
                    final short length = readShort(task);
                    script.chars = readVarShorts(length, task);
                    break;
                }
                case 36: {
                    final Cursor cursor = new Cursor(1);
                    o = cursor;
                    // The cursor's format after construction decides whether LayoutUtil.readCursor
                    // or readSegment consumes its data. The same applies to kind 83 and to the
                    // image frames of kinds 43 and 91.
                    if (cursor.format != 1) {
                        LayoutUtil.readCursor(task, cursor);
                        break;
                    }
                    readSegment(task, cursor);
                    break;
                }
                case 37: {
                    final Style style = new Style();
                    o = style;
                    style.data = (short[]) readValue((byte) 52, false, false, task);
                    // readType is true, so the frame's kind byte is read from the stream and the
                    // 21 passed here is not used.
                    style.frame = (Frame) readValue((byte) 21, true, false, task);
                    break;
                }
                case 41: {
                    o = readPoint(task);
                    break;
                }
                case 43: {
                    final ImageFrame imageFrame = new ImageFrame(0);
                    o = imageFrame;
                    if (imageFrame.format != 1) {
                        buildImage(task, imageFrame);
                        break;
                    }
                    readFrameSegment(task, imageFrame);
                    break;
                }
                case 51: {
                    final Metrics metrics = new Metrics();
                    o = metrics;
                    metrics.data = (short[]) readValue((byte) 52, false, false, task);
                    // This int is read only to advance the stream and is discarded.
                    LayoutUtil.readInt(task);
                    metrics.header = readShortArray(17, task);
                    // Tiles are present only when the first header short is above 3. A tile count
                    // of zero or less leaves tiles unset and skips the loop.
                    if (metrics.header[0] > 3) {
                        metrics.tileCount = readShort(task);
                        if (metrics.tileCount > 0) {
                            metrics.tiles = new Tile[metrics.tileCount];
                        }
                        for (int i = 0; i < metrics.tileCount; ++i) {
                            metrics.tiles[i] = (Tile) readValue((byte) 111, false, false, task);
                        }
                    }
                    break;
                }
                case 52: {
                    // The short is multiplied by 8 before it is passed to readVarShorts. For example,
                    // 5 becomes 40. Kind 89 passes its length unchanged.
                    o = readVarShorts(readShort(task) << 3, task);
                    break;
                }
                case 53: {
                    final RenderableEntity renderableEntity = new RenderableEntity();
                    o = renderableEntity;
                    renderableEntity.load(task);
                    break;
                }
                case 68: {
                    final Line line = new Line();
                    o = line;
                    line.load(task);
                    break;
                }
                case 71: {
                    final Label label = new Label();
                    o = label;
                    LayoutUtil.readLabel(task, label);
                    break;
                }
                case 76: {
                    final Path path = new Path();
                    o = path;
                    readPath(task, path);
                    break;
                }
                case 83: {
                    final Cursor cursor = new Cursor(2);
                    o = cursor;
                    if (cursor.format != 1) {
                        LayoutUtil.readCursor(task, cursor);
                        break;
                    }
                    readSegment(task, cursor);
                    break;
                }
                case 85: {
                    final Counter counter = new Counter();
                    o = counter;
                    counter.load(task);
                    break;
                }
                case 86: {
                    final Sprite sprite = new Sprite();
                    o = sprite;
                    sprite.load(task);
                    break;
                }
                case 88: {
                    final ByteBlock block = new ByteBlock();
                    o = block;
                    LayoutUtil.readByteBlock(task, block);
                    break;
                }
                case 89: {
                    o = readVarShorts(readShort(task), task);
                    break;
                }
                case 90: {
                    final FocusTarget focusTarget = new FocusTarget();
                    o = focusTarget;
                    focusTarget.load(task);
                    break;
                }
                case 91: {
                    final ImageFrame imageFrame = new ImageFrame(1);
                    o = imageFrame;
                    if (imageFrame.format != 1) {
                        buildImage(task, imageFrame);
                        break;
                    }
                    readFrameSegment(task, imageFrame);
                    break;
                }
                case 96: {
                    final ListContainer listContainer = new ListContainer();
                    o = listContainer;
                    listContainer.load(task);
                    break;
                }
                case 97: {
                    final Node node = new Node();
                    o = node;
                    node.load(task);
                    break;
                }
                case 98: {
                    final Container container = new Container();
                    o = container;
                    container.load(task);
                    break;
                }
                case 111: {
                    final Tile tile = new Tile();
                    o = tile;
                    final byte[] bytes = new byte[8];
                    LayoutUtil.readFully(bytes, 0, 8, task.stream);
                    final int[] words = new int[2];
                    int word = 0;
                    int i = 0;
                    // two big-endian 32-bit words
                    while (i < 8) {
                        // Masking every byte but the first stops negative bytes from
                        // sign-extending over the higher bits. The first byte needs no mask
                        // because its sign bits are shifted out. For example, 12 34 56 78 in hex
                        // gives 0x12345678.
                        words[word] = bytes[i] << 24 | (bytes[i + 1] & 0xFF) << 16 | (bytes[i + 2] & 0xFF) << 8 | bytes[i + 3] & 0xFF;
                        i += 4;
                        word++;
                    }
                    tile.words = words;
                    break;
                }
                case 113: {
                    final Viewport viewport = new Viewport();
                    o = viewport;
                    readViewport(task, viewport);
                    break;
                }
                default: {
                    // An unknown kind still uses a slot, which then holds null, so later slot
                    // numbers stay aligned.
                    o = null;
                    break;
                }
            }
            values[index] = o;
            return o;
        }
        if (reference == 1) {
            return null;
        }
        // back-reference: first into the parents' exports, then into this task's values
        short slot = (short) (reference - 2);
        final int parentCount = task.parentCount;
        for (int i = 0; i < parentCount; ++i) {
            final Task parent = task.parents[i];
            // Null parents are skipped without using any slot numbers.
            if (parent != null) {
                if (slot < parent.exportCount) {
                    return parent.exports[slot];
                }
                slot -= parent.exportCount;
            }
        }
        // A slot beyond all exports and this task's values resolves to null, the same as reference
        // 1.
        if (slot < task.valueCount) {
            return task.values[slot];
        }
        return null;
    }

    // Fixed-point arctangent with n fraction bits; 205887 is pi in 16.16.
    public static int atan(final int n, final int n2) {
        // n gives the number of fraction bits and n2 is the argument. This is its absolute value,
        // used to choose between the direct series and the reciprocal identity.
        int n3;
        if (n2 < 0) {
            n3 = -n2;
        }
        else {
            n3 = n2;
        }
        // Any argument above 1.0 (1 << n) takes this branch. The expression 2^62 / n2 >> (62 - 2n)
        // equals 2^(2n) / n2, which is 1/x with n fraction bits. For example, at n = 16, x =
        // 131072 (2.0) gives 2^45 >> 30 = 32768 (0.5).
        if (n3 > 1 << n) {
            // atan(x) = +-pi/2 - atan(1/x)
            if (n2 >= 0) {
                int n4;
                // The 16.16 constant is shifted to n fraction bits. For example, n = 8 gives
                // 205887 >> 8 = 804. The halving in the return then gives pi/2 at that scale.
                if (n == 16) {
                    n4 = 205887;
                }
                else if (n < 16) {
                    n4 = 205887 >> 16 - n;
                }
                else {
                    n4 = 205887 << n - 16;
                }
                return (n4 >> 1) - atan(n, (int) (4611686018427387904L / n2 >> 62 - 2 * n));
            }
            int n5;
            if (n == 16) {
                n5 = 205887;
            }
            else if (n < 16) {
                n5 = 205887 >> 16 - n;
            }
            else {
                n5 = 205887 << n - 16;
            }
            return -(n5 >> 1) - atan(n, (int) (4611686018427387904L / n2 >> 62 - 2 * n));
        }
        // x squared at n fraction bits. The long product keeps the intermediate from overflowing
        // an int before the shift.
        final int n6 = (int) ((long) n2 * n2 >> n);
        int n7;
        if (n == 16) {
            // Each coefficient below is a 16.16 value rescaled to n fraction bits by the same
            // shift as pi.
            n7 = 1365;
        }
        else if (n < 16) {
            n7 = 1365 >> 16 - n;
        }
        else {
            n7 = 1365 << n - 16;
        }
        // Horner evaluation of ((((c1 x² − c2) x² + c3) x² − c4) x² + c5) · x. Multiplying by n2
        // at the end gives the result the sign of the argument.
        final int n8 = (int) ((long) n7 * n6 >> n);
        int n9;
        if (n == 16) {
            n9 = 5579;
        }
        else if (n < 16) {
            n9 = 5579 >> 16 - n;
        }
        else {
            n9 = 5579 << n - 16;
        }
        final int n10 = (int) ((long) (n8 - n9) * n6 >> n);
        int n11;
        if (n == 16) {
            n11 = 11805;
        }
        else if (n < 16) {
            n11 = 11805 >> 16 - n;
        }
        else {
            n11 = 11805 << n - 16;
        }
        final int n12 = (int) ((long) (n10 + n11) * n6 >> n);
        int n13;
        if (n == 16) {
            n13 = 21646;
        }
        else if (n < 16) {
            n13 = 21646 >> 16 - n;
        }
        else {
            n13 = 21646 << n - 16;
        }
        final int n14 = (int) ((long) (n12 - n13) * n6 >> n);
        int n15;
        if (n == 16) {
            n15 = 65527;
        }
        else if (n < 16) {
            n15 = 65527 >> 16 - n;
        }
        else {
            n15 = 65527 << n - 16;
        }
        // Worked example at n = 16 with x = 65536 (1.0): the steps give 1365, -4214, 7591, -14055
        // and finally 51472. That is pi/4 × 65536 rounded, so atan(1) equals pi/4 as expected.
        return (int) ((long) (n14 + n15) * n2 >> n);
    }


    /*
     * Parses a binary text header into shared static tables, builds a store configuration from text
     * entries, records the result of an attempt, lays out list rows and fills a screen from round
     * data. loadTextHeader is the only writer of the language and chunk tables in this file, and it
     * replaces them all on each successful call. It reads currentLanguage, so that index must already
     * fit the header being loaded. loadStoreConfig reads MG_Impl, MG_PRODUCTS and the related keys
     * through Engine.lookup and Engine.decode, and writes only into the StoreConfig passed in. The
     * layout and round methods position widgets, then refresh them and restore any saved selection.
     */
    /**
     * One offset table per storage slot; loadTextHeader fills slot 0 with numHeaderStrings+1
     * offsets for each language, stored language after language.
     */
    public static short[][] chunkStringOffsets;
    public static int counter;
    public static boolean ready;
    public Descriptor descriptor;
    public static short selected;
    /**
     * Largest chunk size seen in each group across every language, compared as unsigned 16-bit
     * values by loadTextHeader.
     */
    public static short[] groupMaxSize;
    public static boolean[] flags;
    public static DataSet dataSet;
    public Details details;
    /**
     * Index into the language arrays; loadTextHeader reads languageEncodings at this index, so it
     * must be lower than the header's language count.
     */
    public static byte currentLanguage;
    public static byte[] languageEncodings;
    public static String logPrefix;
    /**
     * String count per chunk; index 0 holds the header string count and indices from 1 hold the
     * counts from the chunk records.
     */
    public static short[] numStringsPerChunk;
    /**
     * Three header bytes packed big-endian into the low 24 bits.
     */
    public static int textEncodings;
    public static byte[] chunkStatus;
    public static short[] values;
    public static final int[] table = new int[0];
    public static byte[] languageFontDifferentiator;
    public static byte chunkConfig;
    public Handler handler;
    public static byte[] chunkFlags;
    /**
     * For each group, the largest string count plus one among its chunks, which is the most
     * offsets any chunk of that group needs.
     */
    public static short[] groupMaxNumOffsets;
    /**
     * Storage slots; slot 0 holds the raw header string bytes, and there is one slot per group
     * plus one.
     */
    public static byte[][] chunkData;
    /**
     * Chunk sizes indexed as [language][chunk]; they are stored as shorts but read as unsigned
     * values.
     */
    public static short[][] chunkSizes;
    public static boolean debugLogging;
    public static byte[] chunkGroup;
    public static String[] languageIsoCodes;
    public static Manager manager;
    public static boolean enabled = true;

    /**
     * Parses the text header: language table, header string offsets and data,
     * then the per-chunk flags, groups, string counts and sizes.
     * Returns the number of languages, or 0 for an unsupported format.
     */
    public static int loadTextHeader(byte[] data) {
        // Any format byte other than 1 returns before a static field is written, so tables from an
        // earlier load stay in place.
        byte format = data[0];
        if (format != 1) {
            if (debug) {
                log(new StringBuffer().append(logTag).append("loadTextHeader.unsupported text header format:").append(format)
                        .toString(), 4);
            }
            return 0;
        }
        chunkConfig = data[1];
        // Big-endian packing: the bytes 0x01, 0x02, 0x03 give 0x010203, which is 66051.
        textEncodings = (data[2] & 0xff) << 16 | (data[3] & 0xff) << 8 | data[4] & 0xff;
        short numHeaderStrings = readShort(data, 5);
        byte numLangs = data[7];
        byte numGroups = data[8];
        // The fixed part covers bytes 0 to 9: format, chunk config, three encoding bytes, a
        // two-byte header string count, then the language, group and chunk counts; variable
        // records start at offset 10.
        int pos = 10;
        byte numChunks = data[9];
        // Both counts leave out index 0, which is kept for the header chunk, so each array gets
        // one extra element.
        int numStorageChunks = numGroups + 1;
        int numActualChunks = numChunks + 1;
        if (debug) {
            log(new StringBuffer().append(logTag).append("loadTextHeader._chunkConfig = ").append(chunkConfig).toString(), 1);
            log(new StringBuffer().append(logTag).append("loadTextHeader._textEncodings = ").append(textEncodings).toString(), 1);
            log(new StringBuffer().append(logTag).append("loadTextHeader.numHeaderStrings = ").append(numHeaderStrings).toString(), 1);
            log(new StringBuffer().append(logTag).append("loadTextHeader.numLangs = ").append(numLangs).toString(), 1);
            log(new StringBuffer().append(logTag).append("loadTextHeader.numGroups = ").append(numGroups).toString(), 1);
            log(new StringBuffer().append(logTag).append("loadTextHeader.numChunks = ").append(numChunks).toString(), 1);
            log(new StringBuffer().append(logTag).append("loadTextHeader.numStorageChunks = ").append(numStorageChunks).toString(), 1);
            log(new StringBuffer().append(logTag).append("loadTextHeader.numActualChunks = ").append(numActualChunks).toString(), 1);
        }
        // Every table is a fresh array on each successful call, so earlier chunk data, offsets and
        // status bytes are dropped.
        languageEncodings = new byte[numLangs];
        languageIsoCodes = new String[numLangs];
        languageFontDifferentiator = new byte[numLangs];
        numStringsPerChunk = new short[numActualChunks];
        chunkFlags = new byte[numActualChunks];
        chunkGroup = new byte[numActualChunks];
        chunkSizes = new short[numLangs][numActualChunks];
        groupMaxSize = new short[numActualChunks];
        groupMaxNumOffsets = new short[numActualChunks];
        chunkStatus = new byte[numActualChunks];
        chunkData = new byte[numStorageChunks][];
        chunkStringOffsets = new short[numStorageChunks][];
        numStringsPerChunk[0] = numHeaderStrings;
        // Each language has one more offset than strings, so the last offset marks the end; with 3
        // header strings that is 4 shorts per language.
        short offsetsPerLang = (short) (numHeaderStrings + 1);
        // A language record is a 5-byte ISO code with padding trimmed, one encoding byte and one
        // font byte (7 bytes), then its offsets when there are header strings; with 3 strings each
        // record takes 15 bytes.
        for (int lang = 0; lang < numLangs; lang++) {
            languageIsoCodes[lang] = new String(data, pos, 5).trim();
            byte[] encodings = languageEncodings;
            int encodingPos = pos + 5;
            int fontPos = encodingPos + 1;
            encodings[lang] = data[encodingPos];
            byte[] fonts = languageFontDifferentiator;
            pos = fontPos + 1;
            fonts[lang] = data[fontPos];
            if (debug) {
                log(new StringBuffer().append(logTag).append("loadTextHeader._languageISOCodes[").append(lang).append("]: ")
                        .append(languageIsoCodes[lang]).toString(), 1);
                log(new StringBuffer().append(logTag).append("loadTextHeader._languageEncodings[").append(lang).append("]: ")
                        .append(languageEncodings[lang]).toString(), 1);
                log(new StringBuffer().append(logTag).append("loadTextHeader._languageFontDifferentiator[").append(lang)
                        .append("]: ").append(languageFontDifferentiator[lang]).toString(), 1);
            }
            if (numHeaderStrings > 0) {
                if (debug) {
                    log(new StringBuffer().append(logTag).append("loadTextHeader.reading header string offsets for lang: ")
                            .append(lang).toString(), 1);
                }
                // The offset array was freshly allocated above, so only the first language
                // allocates it; each later language writes its own region starting at lang *
                // offsetsPerLang.
                if (chunkStringOffsets[0] == null) {
                    chunkStringOffsets[0] = new short[numLangs * offsetsPerLang];
                }
                for (int n = 0; n < offsetsPerLang; n++) {
                    chunkStringOffsets[0][lang * offsetsPerLang + n] = readShort(data, pos);
                    if (debug) {
                        log(new StringBuffer().append(logTag).append("loadTextHeader._chunkStringOffsets[HEADER_CHUNK_INDEX][")
                                .append(lang * offsetsPerLang + n).append("]: ")
                                .append(chunkStringOffsets[0][lang * offsetsPerLang + n] & 0xffff).toString(), 1);
                    }
                    pos += 2;
                }
            }
        }
        // The header string bytes follow right after the last language record, and their length
        // comes from the offset table, not from a separate field.
        if (numHeaderStrings > 0) {
            // the last offset of the last language marks the end of the header chunk data
            int headerChunkLen = chunkStringOffsets[0][numLangs * offsetsPerLang - 1] & 0xffff;
            if (debug) {
                log(new StringBuffer().append(logTag).append("loadTextHeader.headerChunkLen = ").append(headerChunkLen).toString(), 1);
            }
            chunkData[0] = new byte[headerChunkLen];
            System.arraycopy(data, pos, chunkData[0], 0, headerChunkLen);
            pos += headerChunkLen;
        } else if (debug) {
            log(new StringBuffer().append(logTag).append("loadTextHeader.skipping allocation and reading of header ")
                    .append("string offsets and data because numHeaderStrings == 0").toString(), 1);
        }
        // Each chunk record holds one flag and group byte, a two-byte string count, then one
        // two-byte size per language; with 2 languages a record is 7 bytes.
        for (int chunk = 1; chunk < numActualChunks; chunk++) {
            if (debug) {
                log(new StringBuffer().append(logTag).append("loadTextHeader.reading data for chunk: ").append(chunk).toString(),
                        1);
            }
            // high two bits are flags, low six bits the group
            chunkFlags[chunk] = (byte) (data[pos] & 0xc0);
            // For example, byte 0x83 gives flags 0x80 and group 3.
            chunkGroup[chunk] = (byte) (data[pos] & 0x3f);
            int countPos = pos + 1;
            numStringsPerChunk[chunk] = readShort(data, countPos);
            pos = countPos + 2;
            // Keeps the maximum per group: chunks in one group with 5 and 9 strings leave the
            // group at 10.
            if (numStringsPerChunk[chunk] + 1 > groupMaxNumOffsets[chunkGroup[chunk]]) {
                groupMaxNumOffsets[chunkGroup[chunk]] = (short) (numStringsPerChunk[chunk] + 1);
                if (debug) {
                    log(new StringBuffer().append(logTag).append("loadTextHeader.setting _groupMaxNumOffsets[").append(chunkGroup[chunk])
                            .append("]: ").append(groupMaxNumOffsets[chunkGroup[chunk]]).toString(), 1);
                }
            }
            if (debug) {
                log(new StringBuffer().append(logTag).append("loadTextHeader._chunkFlags[").append(chunk).append("]: ")
                        .append(chunkFlags[chunk]).toString(), 1);
                log(new StringBuffer().append(logTag).append("loadTextHeader._chunkGroup[").append(chunk).append("]: ")
                        .append(chunkGroup[chunk]).toString(), 1);
                log(new StringBuffer().append(logTag).append("loadTextHeader. _numStringsPerChunk[").append(chunk).append("]: ")
                        .append(numStringsPerChunk[chunk]).toString(), 1);
            }
            for (int lang = 0; lang < numLangs; lang++) {
                chunkSizes[lang][chunk] = readShort(data, pos);
                if (debug) {
                    log(new StringBuffer().append(logTag).append("loadTextHeader.chunkSize[").append(lang).append("][")
                            .append(chunk).append("]: ").append(chunkSizes[lang][chunk] & 0xffff).toString(), 1);
                }
                // The mask makes the comparison unsigned, so a size of 0x9000 counts as 36864 and
                // not as a negative number.
                if ((chunkSizes[lang][chunk] & 0xffff) > (groupMaxSize[chunkGroup[chunk]] & 0xffff)) {
                    groupMaxSize[chunkGroup[chunk]] = chunkSizes[lang][chunk];
                    if (debug) {
                        log(new StringBuffer().append(logTag).append("loadTextHeader.setting _groupMaxSize[").append(chunkGroup[chunk])
                                .append("]: ").append(groupMaxSize[chunkGroup[chunk]] & 0xffff).toString(), 1);
                    }
                }
                pos += 2;
            }
        }
        // Encoding values 0 and 1 leave the engine setting unchanged; any higher value is applied
        // for the current language.
        if (languageEncodings[currentLanguage] > 1) {
            Engine.setEncoding(languageEncodings[currentLanguage]);
        }
        return numLangs;
    }

    /**
     * Sets config.mode from MG_Impl, then walks the comma-separated MG_PRODUCTS list twice. The
     * first pass counts usable entries to size the arrays, and the second fills them. Mode ends at
     * 0 when the implementation is unknown, the list is missing or empty, or nothing in it
     * matches.
     */
    public static void loadStoreConfig(StoreConfig config) {
        TextRef implText = Engine.lookup(toShortString("MG_Impl"));
        // If the decoded implementation text is null, mode is set to 0 and nothing else in config
        // changes.
        String impl = Engine.decode(implText, 0, lengthOf(implText.content));
        if (impl == null) {
            config.mode = 0;
            return;
        }
        // The match ignores case: "static" gives mode 1, "wap" gives 2 and "wapstatic" gives 3;
        // any other value gives 0 and returns before products are read.
        String implLower = impl.toLowerCase();
        if (!implLower.equals("static")) {
            if (implLower.equals("wapstatic")) {}
            if (implLower.equals("wap")) {
                config.mode = 2;
            } else {
                if (!implLower.equals("wapstatic")) {
                    config.mode = 0;
                    return;
                }
                config.mode = 3;
            }
        } else {
            config.mode = 1;
        }
        TextRef productsText = Engine.lookup(toShortString("MG_PRODUCTS"));
        String products = Engine.decode(productsText, 0, lengthOf(productsText.content));
        if (products != null && products.length() != 0) {
            // first pass: count the usable entries of the comma separated product list
            int entryCount = 0;
            int start = -1;
            int comma;
            do {
                // 44 is the comma character. start begins at -1, so the first piece starts at
                // index 0; "A,B" yields "A" and then "B", and the last piece runs to the end of
                // the string.
                comma = products.indexOf(44, start + 1);
                String product;
                if (comma == -1) {
                    product = products.substring(start + 1);
                } else {
                    product = products.substring(start + 1, comma);
                }
                start = comma;
                // A panel entry is recognized only as MGPANEL followed by exactly one digit:
                // "MGPANEL3" selects panel 3, while "MGPANEL12" or "MGPANELx" are checked as plain
                // product ids.
                if (!product.startsWith("MGPANEL") || product.length() != "MGPANEL".length() + 1
                        || product.charAt(product.length() - 1) < '0' || product.charAt(product.length() - 1) > '9') {
                    // A plain entry counts only when it equals one of config.productIds.
                    int found = 0;
                    for (int k = 0; k < config.productIds.length; k++) {
                        if (config.productIds[k].equals(product)) {
                            found = 1;
                            break;
                        }
                    }
                    if (found != 0) {
                        entryCount++;
                    }
                } else {
                    int panel = product.charAt(product.length() - 1) - 48;
                    TextRef panelText = Engine.lookup(toShortString(new StringBuffer().append("MG_MGPANEL").append(panel).toString()));
                    String itemList = Engine.decode(panelText, 0, lengthOf(panelText.content));
                    // A panel counts when its item list exists, its index is below panels.length,
                    // and at least one item matches panelItems; the break makes sure a panel adds
                    // at most one.
                    if (itemList != null && panel < config.panels.length) {
                        int found = 0;
                        int itemStart = -1;
                        int itemComma;
                        do {
                            itemComma = itemList.indexOf(44, itemStart + 1);
                            String item;
                            if (itemComma == -1) {
                                item = itemList.substring(itemStart + 1);
                            } else {
                                item = itemList.substring(itemStart + 1, itemComma);
                            }
                            itemStart = itemComma;
                            for (int k = 0; k < config.panelItems[panel].length; k++) {
                                if (config.panelItems[panel][k].equals(item)) {
                                    found = 1;
                                }
                            }
                            if (found != 0) {
                                entryCount++;
                                break;
                            }
                        } while (itemComma != -1);
                    }
                }
            } while (comma != -1);
            // With no usable entries the mode drops to 0, but the arrays are still created with
            // length zero and the method goes on to allocate empty item arrays.
            if (entryCount == 0) {
                config.mode = 0;
            }
            config.entryIndices = new int[entryCount];
            config.buyUris = new String[entryCount];
            config.catalogUris = new String[entryCount];
            // Scanning restarts from the beginning of the product list for the second pass.
            int entryStart = -1;
            int maxPanelSize = 0;
            Vector names = new Vector<>();
            Vector ids = new Vector<>();
            // second pass: fill the entries, stepping back over entries that turn out unusable
            for (int entry = 0; entry < config.entryIndices.length; entry++) {
                int entryComma = products.indexOf(44, entryStart + 1);
                String product;
                if (entryComma == -1) {
                    product = products.substring(entryStart + 1);
                } else {
                    product = products.substring(entryStart + 1, entryComma);
                }
                entryStart = entryComma;
                if (!product.startsWith("MGPANEL") || product.length() != "MGPANEL".length() + 1
                        || product.charAt(product.length() - 1) < '0' || product.charAt(product.length() - 1) > '9') {
                    // -2 means no match until a productIds element equals the product.
                    config.entryIndices[entry] = -2;
                    config.buyUris[entry] = null;
                    config.catalogUris[entry] = null;
                    int k = 0;
                    while (k < config.productIds.length) {
                        if (!config.productIds[k].equals(product)) {
                            k++;
                            continue;
                        }
                        config.entryIndices[entry] = k;
                        String[] buyUris = config.buyUris;
                        // URI keys are built from the product name, so product "X" reads
                        // MG_BUYURI_X and MG_CATURI_X; non-null results are trimmed.
                        TextRef buyText = Engine.lookup(toShortString(new StringBuffer().append("MG_BUYURI_").append(product).toString()));
                        buyUris[entry] = Engine.decode(buyText, 0, lengthOf(buyText.content));
                        String[] catalogUris = config.catalogUris;
                        TextRef catalogText = Engine.lookup(toShortString(new StringBuffer().append("MG_CATURI_").append(product).toString()));
                        catalogUris[entry] = Engine.decode(catalogText, 0, lengthOf(catalogText.content));
                        if (config.buyUris[entry] != null) {
                            config.buyUris[entry] = config.buyUris[entry].trim();
                        }
                        if (config.catalogUris[entry] != null) {
                            config.catalogUris[entry] = config.catalogUris[entry].trim();
                        }
                        break;
                    }
                    if (config.entryIndices[entry] == -2) {
                        entry--;
                    }
                } else {
                    int panel = product.charAt(product.length() - 1) - 48;
                    TextRef panelText = Engine.lookup(toShortString(new StringBuffer().append("MG_MGPANEL").append(panel).toString()));
                    String itemList = Engine.decode(panelText, 0, lengthOf(panelText.content));
                    if (itemList != null && panel < config.panels.length) {
                        // The two vectors are reused for every panel and cleared before each
                        // panel's item list is scanned.
                        names.setSize(0);
                        ids.setSize(0);
                        int itemStart = -1;
                        int itemComma;
                        do {
                            itemComma = itemList.indexOf(44, itemStart + 1);
                            String item;
                            if (itemComma == -1) {
                                item = itemList.substring(itemStart + 1);
                            } else {
                                item = itemList.substring(itemStart + 1, itemComma);
                            }
                            itemStart = itemComma;
                            for (int k = 0; k < config.panelItems[panel].length; k++) {
                                // The contains check keeps only the first occurrence of a repeated
                                // item, and names follows the order of the panel's item list, not
                                // the order of panelItems.
                                if (config.panelItems[panel][k].equals(item) && !names.contains(item)) {
                                    names.addElement(item);
                                    ids.addElement(new Short(config.panelItemIds[panel][k]));
                                }
                            }
                        } while (itemComma != -1);
                        // Only panels with at least one matched item become entries. Panel 2 is
                        // stored as 0x80000002, a negative int, which keeps it apart from product
                        // indices that are zero or more.
                        if (names.size() != 0) {
                            // the high bit marks an entry that refers to a panel
                            config.entryIndices[entry] = panel | 0x80000000;
                            int size = names.size();
                            // Replaces panelItems[panel] and panelItemIds[panel] with only the
                            // matched items, so later code sees the trimmed lists with ids still
                            // paired by position.
                            config.panelItems[panel] = new String[size];
                            config.panelItemIds[panel] = new short[size];
                            for (int k = 0; k < size; k++) {
                                config.panelItems[panel][k] = names.elementAt(k).toString();
                                config.panelItemIds[panel][k] = (Short) ids.elementAt(k);
                            }
                            // The largest matched panel sets the length of the items, itemNames
                            // and itemTexts arrays allocated after the loop.
                            if (maxPanelSize < size) {
                                maxPanelSize = size;
                            }
                        } else {
                            entry--;
                        }
                    } else {
                        entry--;
                    }
                }
            }
            config.items = new StoreItem[maxPanelSize];
            config.itemNames = new String[maxPanelSize];
            config.itemTexts = new String[maxPanelSize];
            return;
        }
        // Reached when the product list decodes to null or to an empty string.
        config.mode = 0;
    }

    /**
     * Stores the outcome, scores kind-1 attempts, sets the special flag, updates displays and
     * markers, and counts the result in the local participant's statistics.
     */
    public static void recordAttempt(boolean success, Attempt attempt) {
        // Every kind gets outcome 1 for success and 2 for failure; only kind 1 also receives
        // points.
        if (attempt.kind != 1) {
            int outcome;
            if (success) {
                outcome = 1;
            } else {
                outcome = 2;
            }
            attempt.outcome = outcome;
        } else {
            int outcome;
            if (success) {
                outcome = 1;
            } else {
                outcome = 2;
            }
            attempt.outcome = outcome;
            // A failed kind-1 attempt scores 1, while a successful one scores what computePoints
            // returns; the score is copied to the current participant.
            int points = 1;
            if (success) {
                points = Engine.computePoints(attempt);
            }
            attempt.points = points;
            attempt.participants[attempt.current].points = points;
        }
        // The participant read here is the one at attempt.current, after any points have been
        // written to it.
        Participant participant = attempt.participants[attempt.current];
        int category = categoryOf(attempt);
        // A finished participant marks the shared attempt state as dirty.
        if (isFinished(participant)) {
            attempt.state.dirty = true;
        }
        boolean special = false;
        if (success) {
            Participant current = attempt.participants[attempt.current];
            boolean included = Engine.includes(current.values, attempt.target);
            boolean slotUsed = current.usedSlots[attempt.slot];
            int blockedNow;
            // Being blocked disqualifies the attempt only when the participant also has no
            // remaining count left.
            if (isBlocked(current, attempt) && current.remaining <= 0) {
                blockedNow = 1;
            } else {
                blockedNow = 0;
            }
            // Special needs all three: the target is included in the participant's values, the
            // slot is still unused, and the participant is not blocked with nothing remaining.
            if (included && !slotUsed && blockedNow == 0) {
                special = true;
                attempt.special = true;
            }
        }
        boolean blocked = isBlocked(participant, attempt);
        updateDisplay(special, success, participant.display);
        Engine.showResult(category, success, blocked, participant.marker);
        Display display = localParticipant().display;
        int index = attempt.current;
        boolean blockedForDisplay = isBlocked(participant, attempt);
        // The result is mirrored to the local display's peer only when the active participant is
        // not an observer and the attempt belongs to index 0.
        if (!activeParticipant().observer && index == 0) {
            updateDisplay(special, success, display.peer);
            Engine.showResult(category, success, blockedForDisplay, markerOf(display));
        }
        Statistics statistics = localParticipant().statistics;
        // The count for this category is added to the current record of the local participant's
        // statistics, whichever participant made the attempt.
        statistics.records[statistics.current].tally.counts[category]++;
        // a special attempt wins its place
        if (special) {
            participant.usedSlots[attempt.slot] = true;
        }
    }

    /**
     * Runs three passes over the rows: it measures sub-list labels, picks a row height, then
     * places labels and sub-lists. After that it sizes the scrolling content to whole rows.
     */
    public static void layoutList(ListView list) {
        short width = list.width;
        short maxLabelWidth = 0;
        // Only items of kind -12 or -10 have a sub-list at child 1; for every item the label is at
        // child 0.
        for (int i = list.content.childCount - 1; i >= 0; i--) {
            Element item = Engine.itemAt(i, list);
            byte kind = item.kind;
            if (kind == -12 || kind == -10) {
                ListView subList = (ListView) childAt(1, item);
                for (int j = subList.content.childCount - 1; j >= 0; j--) {
                    short textWidth = ((Label) childAt(0, Engine.itemAt(j, subList))).widths[0];
                    if (textWidth > maxLabelWidth) {
                        maxLabelWidth = textWidth;
                    }
                }
            }
        }
        short columnWidth = maxLabelWidth;
        // The sub-list gets the widest sub-label plus 38 pixels. For example, width 240 with a
        // widest sub-label of 50 gives a sub-list width of 88 and a label width of 152.
        short subListWidth = (short) (maxLabelWidth + 38);
        short labelWidth = (short) (width - subListWidth);
        int rowHeight = 30;
        short maxTextWidth = 0;
        // Second pass: finds the widest main label among the items that have sub-lists.
        for (int i = list.content.childCount - 1; i >= 0; i--) {
            Element item = Engine.itemAt(i, list);
            byte kind = item.kind;
            if (kind == -12 || kind == -10) {
                short textWidth = ((Label) childAt(0, item)).widths[0];
                if (textWidth > maxTextWidth) {
                    maxTextWidth = textWidth;
                }
            }
        }
        // taller rows when a label does not fit beside its sub list
        if (maxTextWidth > labelWidth) {
            rowHeight = 48;
        }
        // Third pass: row i is placed at y = rowHeight * i, so with 30-pixel rows row 3 starts at
        // 90.
        for (int i = list.content.childCount - 1; i >= 0; i--) {
            Element item = Engine.itemAt(i, list);
            byte kind = item.kind;
            int hasSubList;
            if (kind != -12 && kind != -10) {
                hasSubList = 0;
            } else {
                hasSubList = 1;
            }
            Label label = (Label) childAt(0, item);
            Engine.setEnabled(true, label);
            if (hasSubList != 0) {
                setSize(labelWidth, label.height, label);
            }
            // Centers the label vertically: a 20-pixel label in a 30-pixel row sits at y 5.
            setPosition((short) 0, (short) ((rowHeight - label.height) / 2), label);
            setBounds((short) 0, (short) (rowHeight * i), width, (short) rowHeight, item);
            if (hasSubList != 0) {
                ListView subList = (ListView) childAt(1, item);
                short subHeight = subList.height;
                setBounds(labelWidth, (short) ((rowHeight - subHeight) / 2), subListWidth, subHeight, subList);
                // The sub-list's first child is inset 19 pixels, the background spans the whole
                // sub-list width, and the two markers sit 13 pixels in from the right edge and at
                // the left edge.
                setBounds((short) 19, (short) 0, columnWidth, subHeight, (Element) childAt(0, (Element) subList));
                Widget background = (Element) childAt(1, (Element) subList);
                setSize(subListWidth, background.height, background);
                Widget marker = subList.marker;
                if (marker != null) {
                    short markerTop = marker.top;
                    setPosition((short) (subListWidth - 13), markerTop, marker);
                    setPosition((short) 0, markerTop, subList.secondMarker);
                }
                for (int j = subList.content.childCount - 1; j >= 0; j--) {
                    Item subItem = Engine.itemAt(j, subList);
                    setSize(columnWidth, subItem.height, subItem);
                    // Sub-items are laid out side by side; with a column width of 50, item 2 sits
                    // at x 100.
                    setPosition((short) (j * columnWidth), subItem.top, subItem);
                    Widget subLabel = (Label) childAt(0, subItem);
                    setSize(columnWidth, subLabel.height, subLabel);
                }
                // The selection is read before refresh and applied again afterwards, so the chosen
                // entry stays selected after layout.
                int selectedIndex = subList.selectedIndex;
                refresh((Panel) subList);
                if (selectedIndex >= 0) {
                    select(selectedIndex, false, false, true, subList);
                }
            }
        }
        Widget content = (Element) childAt(0, (Element) list);
        Element scrollBar = (Element) childAt(1, (Element) list);
        short height = list.height;
        short measured;
        if (list.customMeasure) {
            measured = contentHeight(list);
        } else {
            measured = Engine.measure(list);
        }
        // Content size is the measured height plus one. If it exceeds the list height, the visible
        // size becomes whole rows of the content height: a 100-pixel content with 30-pixel rows
        // gives 90.
        short contentSize = (short) (measured + 1);
        short visibleSize = contentSize;
        if (contentSize > height) {
            visibleSize = (short) (rowHeight * (content.height / rowHeight));
        } else {
            // When everything fits, the list shrinks to the content and its scroll bar is
            // disabled.
            setSize(width, contentSize, list);
            Engine.setEnabled(false, scrollBar);
        }
        setSize(width, visibleSize, content);
        int selectedIndex = list.selectedIndex;
        refresh((Panel) list);
        if (selectedIndex >= 0) {
            select(selectedIndex, false, false, true, list);
        }
    }

    /**
     * Applies the round's header and title, detaches all slots, then styles, labels and reattaches
     * one slot per round entry before calling finishRound.
     */
    public static void showRound(RoundInfo round, Screen screen) {
        Resources resources = screen.resources;
        int id = round.id;
        screen.roundId = id;
        Header header = screen.header;
        applyHeader(id, header);
        TextRef title = textFor(id);
        applyDescriptor(descriptorFor(round.id), header.label);
        setTitle(title, header);
        Label headerLabel = header.label;
        // The header label is changed and invalidated only when its state is not already 1.
        if (headerLabel.state != 1) {
            headerLabel.state = 1;
            Engine.invalidate(headerLabel);
        }
        TextRef headerText = new TextRef(2);
        bindText(round.texts[3], headerText);
        bindText(null, screen.titleData);
        Engine.setText(headerText, header.title);
        Slot[] slots = screen.slots;
        // All three slots are detached first, so any slot beyond round.slotCount stays off the
        // screen; slotCount must not exceed the length of the slots array.
        for (int i = 0; i < 3; i++) {
            Engine.attach((Element) null, (Widget) slots[i]);
        }
        for (int i = 0; i < round.slotCount; i++) {
            Slot slot = slots[i];
            // The frame and indicator styles are picked by index offset by the round id.
            Style frameStyle = styleFor(resources, 51 + id);
            // A slot's frame is created only once and kept; later rounds only restyle it.
            if (slot.frame == null) {
                Box box = new Box(3);
                slot.frame = box;
                Engine.applyStyle(frameStyle, box);
                setBounds((short) 0, (short) 0, slot.width, slot.height, box);
                Engine.attach((Element) slot.content, (Widget) box);
                Widget body = slot.body;
                Element parent = (Element) body.parent;
                // The body is unlinked and relinked only when its parent's state differs from the
                // state it last rendered.
                if (parent.state != parent.renderedState) {
                    Engine.unlink(body, parent);
                    Engine.relink(body, parent);
                }
                Engine.invalidate(body);
            }
            Box frame = slot.frame;
            frame.style = frameStyle;
            Engine.invalidate(frame);
            Style indicatorStyle = styleFor(resources, 60 + id);
            Indicator indicator = slot.indicator;
            indicator.style = indicatorStyle;
            Engine.configure(indicator.index, indicator);
            // The indicator is configured first with its own index and then with the slot's
            // position i.
            Engine.configure(i, slot.indicator);
            slot.caption = Engine.format(Engine.text(LayoutUtil.getTask(106509), 1), 0);
            updateSlot(slot.frame.mode, slot);
            TextRef slotText = new TextRef(round.texts[i], 2);
            bindText(null, slot.textData);
            Label label = slot.label;
            Engine.setText(slotText, label);
            int empty;
            // An empty text binding sizes the label to its first text width; otherwise the label
            // keeps its current width.
            if (Engine.count(slot.textData) == 0) {
                empty = 1;
            } else {
                empty = 0;
            }
            short labelHeight = label.height;
            short labelWidth;
            if (empty != 0) {
                labelWidth = label.widths[0];
            } else {
                labelWidth = label.width;
            }
            // Centers the label vertically within the slot body: a 20-pixel label in a 40-pixel
            // body sits at y 10.
            setBounds(label.left, (short) ((slot.body.height - labelHeight) / 2), labelWidth, labelHeight, label);
            setHighlighted(false, slot);
            Engine.attach((Element) screen, (Widget) slot);
            arrange((Widget) slot, (Element) screen);
        }
        // finishRound runs only after every used slot has been attached and arranged.
        finishRound(round.selection, round, screen);
    }

    /**
     * Asks the question of the current place (kind 20's choice): task 106509 holds one a place
     * from value 2, five values each: the question, its three answers and the index of the right
     * one. The option list opens on the answers, the turn's selection is the right one, and the
     * round shows them on the session's screen.
     */
    public static void askQuestion(Cell game) {
        final Task task = LayoutUtil.getTask(106509);
        final RoundInfo round = new RoundInfo();
        round.id = activeSlot(game);
        round.slotCount = 3;
        round.texts = new String[4];
        final int first = 2 + round.id * 5;
        for (int i = 0; i < 4; i++) {
            // the question is text 3, the answers texts 0 to 2
            final TextRef text = Engine.text(task, first + i);
            round.texts[(i + 3) % 4] = Engine.decode(text, 0, text.content.length);
        }
        final OptionList options = game.options;
        options.size = 3;
        options.level = round.id;
        options.locked = false;
        game.turn.selection = ((Short) task.values[first + 4]).shortValue();
        selectOption(0, options, LayoutUtil.currentEffect());
        showRound(round, getActiveState().screen);
    }

    // The current player's attempt at the question of the place (options.level); it scores points
    // (kind 1). Its target is the place too: nothing else gives one.
    public static Attempt attemptOf(Cell cell) {
        final Attempt attempt = new Attempt();
        attempt.kind = 1;
        attempt.participants = session.participants;
        attempt.current = cell.current;
        attempt.slot = cell.options.level;
        attempt.target = cell.options.level;
        attempt.state = new Entry();
        return attempt;
    }

    // string offsets per group
    public Panel panel;
    // string encoding per language
    public static short[] chunkCounts;
    // strings per chunk // per-chunk flags
    public static byte[][] byteRows;
    // loaded strings per group
    public static boolean debugEnabled;
    public static byte[] chunkGroups; // group ID per chunk
    public static Midlet appContext;

    public static void readCell(Buffer buffer, Cell cell) {
        if (buffer.hasMore) {
            cell.mode = readByte(buffer);
            cell.current = readByte(buffer);
            byte slotCount = readByte(buffer);
            cell.slotCount = slotCount;
            cell.ticks = LayoutUtil.readInt(buffer);
            cell.stage = readByte(buffer);
            cell.rounds = readByte(buffer);
            cell.par = readByte(buffer);
            cell.hard = readByte(buffer) == 1;
            cell.over = readByte(buffer) == 1;
            cell.rollValue = LayoutUtil.readInt(buffer);
            cell.pathChoice = readByte(buffer);
            cell.level = readByte(buffer);
            LayoutParams params = cell.params;
            if (buffer.hasMore) {
                params.value1 = LayoutUtil.readInt(buffer);
                params.value2 = LayoutUtil.readInt(buffer);
                params.value3 = LayoutUtil.readInt(buffer);
                params.value4 = LayoutUtil.readInt(buffer);
                params.option1 = readByte(buffer) == 1;
                params.value5 = LayoutUtil.readInt(buffer);
                params.value6 = LayoutUtil.readInt(buffer);
                params.option2 = readByte(buffer) == 1;
                params.loaded = true;
                byte[] extra = params.extra;
                // stored length, always 3
                LayoutUtil.readInt(buffer);
                for (int i = 0; i < 3; i++) {
                    extra[i] = readByte(buffer);
                }
            }
            LayoutUtil.allocateSlots(slotCount, cell);
            for (int i = 0; i < slotCount; i++) {
                Slot slot = new Slot(buffer, 1);
                cell.slots[i] = slot;
            }
            Grid cellGrid = cell.grid;
            byte type = cellGrid.type;
            if (type != 3) {
                if (type == 1 && buffer.hasMore) {
                    cellGrid.low = readByte(buffer);
                    cellGrid.high = readByte(buffer);
                }
            } else if (buffer.hasMore) {
                counter = LayoutUtil.readInt(buffer);
            }
            cell.owner = readByte(buffer);
        }
    }

    private static void writeCell(Buffer buffer, Cell cell) {
        LayoutUtil.writeByte((byte) cell.mode, buffer);
        LayoutUtil.writeByte((byte) cell.current, buffer);
        LayoutUtil.writeByte((byte) cell.slotCount, buffer);
        LayoutUtil.writeInt(cell.ticks, buffer);
        LayoutUtil.writeByte((byte) cell.stage, buffer);
        LayoutUtil.writeByte((byte) cell.rounds, buffer);
        LayoutUtil.writeByte((byte) cell.par, buffer);
        if (cell.hard) {
            LayoutUtil.writeByte((byte) 1, buffer);
        } else {
            LayoutUtil.writeByte((byte) 0, buffer);
        }
        if (cell.over) {
            LayoutUtil.writeByte((byte) 1, buffer);
        } else {
            LayoutUtil.writeByte((byte) 0, buffer);
        }
        LayoutUtil.writeInt(cell.rollValue, buffer);
        LayoutUtil.writeByte((byte) cell.pathChoice, buffer);
        LayoutUtil.writeByte((byte) cell.level, buffer);
        LayoutParams params = cell.params;
        LayoutUtil.writeInt(params.value1, buffer);
        LayoutUtil.writeInt(params.value2, buffer);
        LayoutUtil.writeInt(params.value3, buffer);
        LayoutUtil.writeInt(params.value4, buffer);
        if (params.option1) {
            LayoutUtil.writeByte((byte) 1, buffer);
        } else {
            LayoutUtil.writeByte((byte) 0, buffer);
        }
        LayoutUtil.writeInt(params.value5, buffer);
        LayoutUtil.writeInt(params.value6, buffer);
        if (params.option2) {
            LayoutUtil.writeByte((byte) 1, buffer);
        } else {
            LayoutUtil.writeByte((byte) 0, buffer);
        }
        byte[] extra = params.extra;
        LayoutUtil.writeInt(3, buffer);
        for (int i = 0; i < 3; i++) {
            LayoutUtil.writeByte(extra[i], buffer);
        }
        setState(true, buffer);
        for (int i = 0; i < cell.slotCount; i++) {
            Slot slot = cell.slots[i];
            if (slot.type != 1) {
                writeState(buffer, slot);
            } else {
                writeFrame(buffer, slot);
            }
        }
        Grid cellGrid = cell.grid;
        byte type = cellGrid.type;
        if (type != 3) {
            if (type == 1) {
                LayoutUtil.writeByte((byte) cellGrid.low, buffer);
                LayoutUtil.writeByte((byte) cellGrid.high, buffer);
                setState(true, buffer);
            }
        } else {
            LayoutUtil.writeInt(counter, buffer);
            setState(true, buffer);
        }
        LayoutUtil.writeByte((byte) cell.owner, buffer);
        setState(true, buffer);
    }

    public static StringRef getString(int stringID, StringRef string) {
        if (debug) {
            log(new StringBuffer().append(logTag).append("getString.getting stringID: ").append(stringID)
                    .toString(), 1);
            if (currentLanguage == -1) {
                log(new StringBuffer().append(logTag).append("getString.language must be selected first!")
                        .toString(), 4);
            }
        }
        // find the chunk that holds stringID
        int chunkID = -1;
        int total = 0;
        int chunk = 0;
        while (chunk < numStringsPerChunk.length) {
            total += numStringsPerChunk[chunk];
            if (stringID >= total) {
                chunk++;
                continue;
            }
            chunkID = chunk;
            if (debug) {
                log(new StringBuffer().append(logTag).append("getString.found stringID: ").append(stringID)
                        .append(" in chunkID: ").append(chunk).toString(), 1);
            }
            break;
        }
        if (debug) {
            if (chunkID == -1) {
                log(new StringBuffer().append(logTag)
                        .append("getString.failed to get the chunkID for stringID: ").append(stringID).toString(), 4);
            } else if (chunkID == 0) {
                log(new StringBuffer().append(logTag)
                        .append("getString.use getHeaderString(int,int,SDKString) to load stringID: ").append(stringID)
                        .toString(), 4);
            }
        }
        int chunkOffset = stringID - (total - numStringsPerChunk[chunkID]);
        byte groupID = chunkGroup[chunkID];
        if (debug) {
            log(new StringBuffer().append(logTag).append("getString.calculated first stringID for this chunk as: ")
                    .append(total - numStringsPerChunk[chunkID]).toString(), 1);
            log(new StringBuffer().append(logTag).append("getString.chunkOffset: ").append(chunkOffset)
                    .toString(), 1);
            log(new StringBuffer().append(logTag).append("getString.groupID: ").append(groupID).toString(), 1);
            if (chunkData[groupID] == null) {
                log(new StringBuffer().append(logTag).append("getString.first load chunkID: ").append(chunkID)
                        .append(" before you can get stringID: ").append(stringID).toString(), 4);
            }
        }
        if (string == null) {
            string = new StringRef();
        }
        string.data = chunkData[groupID];
        string.offset = chunkStringOffsets[groupID][chunkOffset] & 0xffff;
        string.length = (short) ((chunkStringOffsets[groupID][chunkOffset + 1] & 0xffff) - (chunkStringOffsets[groupID][chunkOffset] & 0xffff));
        byte encoding = languageEncodings[currentLanguage];
        if ((chunkFlags[chunkID] & ~0x3f) != 0) {
            encoding = 0;
        }
        if (encoding == 0) {
            string.length >>= 1;
        }
        string.encoding = encoding;
        if (debug) {
            log(new StringBuffer().append(logTag).append("getString.string.toString(): ")
                    .append(string.toString()).toString(), 1);
            log(new StringBuffer().append(logTag).append("getString.string.off: ").append(string.offset)
                    .toString(), 1);
            log(new StringBuffer().append(logTag).append("getString.string.len: ").append(string.length)
                    .toString(), 1);
            log(new StringBuffer().append(logTag).append("getString.string.encoding: ").append(string.encoding)
                    .toString(), 1);
        }
        return string;
    }

    public static void setTarget(Line target, LinkSlot link) {
        int axis = LayoutUtil.getAxis(link);
        boolean isContainer = LayoutUtil.hasContainer(link);
        if (link.target != null) {
            LayoutUtil.scroll(link.target, axis, (short) -link.offset);
            link.offset = 0;
            appContext.mainView.queue.dequeue(link);
            if (isContainer) {
                FlaggedLine previous = (FlaggedLine) link.target;
                if ((previous.bits & 0x40000000) != 0) {
                    previous.bits ^= 0x40000000;
                }
                setSignBit(false, previous);
                appContext.mainView.queue.dequeue(previous);
            }
        }
        if (isContainer && target != null) {
            FlaggedLine next = (FlaggedLine) target;
            if ((next.bits & 0x40000000) != 0) {
                next.bits ^= 0x40000000;
            }
            setSignBit(false, next);
        }
        link.target = target;
        if (target == null) {
            return;
        }
        // packed extent: start in the high half, end in the low half
        int extent = getExtent(target, axis);
        short start = (short) (extent >> 16);
        int length = (short) (extent & 0xffff) - start;
        short size;
        if (axis == 0) {
            size = target.width;
        } else {
            size = target.height;
        }
        if (length <= size) {
            return;
        }
        if (isContainer) {
            FlaggedLine next = (FlaggedLine) target;
            int horizontal = axis == 0 ? 1 : 0;
            int flagged = (next.bits & 0x40000000) != 0 ? 1 : 0;
            if (horizontal != flagged) {
                next.bits ^= 0x40000000;
            }
            setSignBit(horizontal == 0, next);
            appContext.mainView.queue.enqueue(next);
        }
        LayoutUtil.scroll(target, axis, (short) -start);
        link.offset = (short) -start;
        int limit = -start - length;
        int end;
        if (isContainer) {
            end = limit - (short) (link.margin >> 2 & 0x1fffffff);
        } else {
            end = limit + size;
        }
        link.end = (short) end;
        link.position = link.start;
        appContext.mainView.queue.enqueue(link);
    }

    private static void layoutSlots(Tree tree) {
        Cell cell = GameCore.activeGame;
        int mode = cell.mode;
        int count = GameCore.activeGame.slotCount;
        for (int i = count - 1; i >= 0; i--) {
            Tile tile = tree.baseTiles[i];
            LayoutUtil.addChild((Line) tree, (Item) tile);
            if (mode == 0) {
                tile.offsetX = -14;
                tile.offsetY = -22;
            }
            LayoutUtil.setId(36 + i, tile);
            shiftRow(0, tile);
        }
        for (int i = count - 1; i >= 0; i--) {
            Slot slot = cell.slots[i];
            Tile tile = tree.slotTiles[i];
            LayoutUtil.addChild((Line) tree, (Item) tile);
            tile.row = i;
            LayoutUtil.setId(32 + i, tile);
            shiftRow(1 + slot.position, tile);
            if (mode == 0) {
                tile.offsetX = -14;
                tile.offsetY = -22;
                final Line piece = getList(LayoutUtil.loadTask(172053), 75 + i);
                LayoutUtil.addChild((Line) tile, (Item) piece);
                // the piece draws its art, value 106 + i (a plain image of the player's colour)
                if (piece.head == null) {
                    final RenderableEntity art = new RenderableEntity();
                    loadSprite(LayoutUtil.getResource(LayoutUtil.loadTask(172053), 106 + i), art);
                    LayoutUtil.link(piece, art);
                }
                copyPalette(slot, tile);
            }
            LayoutUtil.bindSlot(cell.slots[i], i, 2, 938, tree);
            // the slot's region, which kind 27 tints
            tree.regions[i] = new short[] {tile.x, tile.y, tile.width, tile.height};
        }
        Task task = LayoutUtil.loadTask(147474);
        Tile panelTile = tree.panelTile;
        applyCellState(task, 167, panelTile);
        setSize((short) 16, (short) 59, panelTile);
        LayoutUtil.setVisible(false, panelTile);
        LayoutUtil.addChild((Line) tree, (Item) panelTile);
    }

    public static void layoutList(ListContainer list, int selection, byte arrowStyle) {
        Line content = (Line) getChild(0, (Line) list);
        Line arrows = (Line) getChild(1, (Line) list);
        Item first = LayoutUtil.getItem(0, list);
        Node leftArrow = (Node) getChild(0, arrows);
        Node rightArrow = (Node) getChild(1, arrows);
        if (arrowStyle != 0) {
            leftArrow.styleId = (short) arrowStyle;
            rightArrow.styleId = (short) arrowStyle;
        }
        short listWidth = list.width;
        short listHeight = list.height;
        short itemWidth = first.width;
        short itemHeight = first.height;
        short itemTop = first.y;
        short arrowWidth = leftArrow.width;
        int arrowY = (itemHeight - leftArrow.height) / 2 + itemTop;
        int contentX = (listWidth - itemWidth) / 2;
        setPosition((short) contentX, (short) 0, content);
        setSize((short) itemWidth, (short) itemHeight, content);
        list.rightArrow = rightArrow;
        list.leftArrow = leftArrow;
        list.content = (Container) content;
        setSize((short) listWidth, (short) listHeight, arrows);
        setPosition((short) 0, (short) 0, arrows);
        setPosition((short) (contentX - arrowWidth), (short) arrowY, leftArrow);
        setPosition((short) (contentX + itemWidth), (short) arrowY, rightArrow);
        int count = list.count;
        int x = 0;
        for (int i = 0; i < count; i++) {
            Node item = LayoutUtil.getItem(i, list);
            LayoutUtil.addChild(content, (Item) item);
            setPosition((short) x, (short) itemTop, item);
            x += itemWidth;
            if (getChild(0, item) instanceof Label) {
                // center the arrows on the item's label
                Item label = (Label) getChild(0, item);
                setPosition(leftArrow.x, (short) (label.y + (label.height - leftArrow.height) / 2 + 0), leftArrow);
                setPosition(rightArrow.x, (short) (label.y + (label.height - rightArrow.height) / 2 + 0), rightArrow);
            }
        }
        layoutChildren((Container) list);
        select(selection, false, false, true, list);
    }

    public static void drawTiled(Frame frame, short tileWidth, short tileHeight, short insetX, short insetY, short srcX,
            short srcY, short maxWidth, short maxHeight, short x, short y, short width, short height, int flags,
            DrawContext context) {
        short originX = context.originX;
        short originY = context.originY;
        short left = (short) (x + originX);
        short top = (short) (y + originY);
        int clipRight = context.clipX + context.clipWidth;
        int right = left + width;
        int clipBottom = context.clipY + context.clipHeight;
        int bottom = top + height;
        // clip to the context's visible area
        if (context.clipX > left) {
            left = context.clipX;
        }
        if (context.clipY > top) {
            top = context.clipY;
        }
        if (clipRight < right) {
            right = clipRight;
        }
        if (clipBottom < bottom) {
            bottom = clipBottom;
        }
        short visibleWidth = (short) (right - left);
        short visibleHeight = (short) (bottom - top);
        if (visibleWidth > 0 && visibleHeight > 0) {
            int startX = left - originX;
            int endX = startX + visibleWidth;
            int rowY = top - originY;
            int endY = rowY + visibleHeight;
            int rowStep;
            for (; rowY < endY; rowY += rowStep) {
                int tileY = (rowY - y) % tileHeight;
                int rowLimit;
                if (tileHeight < (rowLimit = endY - rowY + tileY)) {
                    rowLimit = tileHeight;
                }
                rowStep = rowLimit - tileY;
                int destOffsetY;
                if ((destOffsetY = insetY - tileY) < 0) {
                    destOffsetY = 0;
                }
                int srcOffsetY;
                if ((srcOffsetY = tileY - insetY) < 0) {
                    srcOffsetY = 0;
                }
                int srcBottom;
                if (maxHeight < (srcBottom = rowLimit - insetY)) {
                    srcBottom = maxHeight;
                }
                int drawHeight;
                if ((drawHeight = srcBottom - srcOffsetY) < 0) {
                    drawHeight = 0;
                }
                int colStep;
                for (int colX = startX; colX < endX; colX += colStep) {
                    int tileX = (colX - x) % tileWidth;
                    int colLimit;
                    if (tileWidth < (colLimit = endX - colX + tileX)) {
                        colLimit = tileWidth;
                    }
                    colStep = colLimit - tileX;
                    int destOffsetX;
                    if ((destOffsetX = insetX - tileX) < 0) {
                        destOffsetX = 0;
                    }
                    int srcOffsetX;
                    if ((srcOffsetX = tileX - insetX) < 0) {
                        srcOffsetX = 0;
                    }
                    int srcRight;
                    if (maxWidth < (srcRight = colLimit - insetX)) {
                        srcRight = maxWidth;
                    }
                    int drawWidth;
                    if ((drawWidth = srcRight - srcOffsetX) < 0) {
                        drawWidth = 0;
                    }
                    context.tiling = true;
                    drawSprite(frame, (short) (colX + destOffsetX), (short) (rowY + destOffsetY),
                            (short) (srcX + srcOffsetX), (short) (srcY + srcOffsetY), (short) drawWidth,
                            (short) drawHeight, flags, context);
                }
            }
            context.tiling = false;
            return;
        }
    }

    public static void layoutListInFrame(ListContainer list, int index, Layout layout) {
        Line content = list.content;
        Item frame = (Label) LayoutUtil.getElement(7, new Task(layout.task.data));
        Line arrows = (Line) getChild(1, (Line) list);
        Item item = LayoutUtil.getItem(index, list);
        Node leftArrow = (Node) getChild(0, arrows);
        Node rightArrow = (Node) getChild(1, arrows);
        short listWidth = list.width;
        short listHeight = list.height;
        short itemWidth = item.width;
        short itemHeight = item.height;
        short itemTop = item.y;
        short arrowWidth = leftArrow.width;
        short arrowHeight = leftArrow.height;
        setPosition((short) ((listWidth - itemWidth) / 2), (short) 0, content);
        setSize((short) itemWidth, (short) itemHeight, content);
        list.rightArrow = rightArrow;
        list.leftArrow = leftArrow;
        list.content = (Container) content;
        int arrowY = frame.y + (frame.height - arrowHeight) / 2 - list.y;
        setSize((short) listWidth, (short) listHeight, arrows);
        setPosition((short) 0, (short) 0, arrows);
        setPosition((short) (frame.x + arrowWidth / 2), (short) arrowY, leftArrow);
        setPosition((short) (frame.width - arrowWidth - arrowWidth / 2), (short) arrowY, rightArrow);
        int count = list.count;
        int x = 0;
        for (int i = 0; i < count; i++) {
            Node child = LayoutUtil.getItem(i, list);
            LayoutUtil.addChild(content, (Item) child);
            setPosition((short) x, (short) itemTop, child);
            x += itemWidth;
            if (getChild(0, child) instanceof Label) {
                Item label = (Label) getChild(0, child);
                setPosition(label.x, (short) ((itemHeight - label.height) / 2), label);
            }
        }
    }

    public static final void parsePage(byte[] data, MoreGamesPage page) {
        int pos = 2;
        byte count = data[1];
        page.names = new String[count];
        page.entryIds = new short[count];
        page.entryValues = new short[count];
        page.entryExtras = new short[count];
        for (int i = 0; i < count; i++) {
            String[] names = page.names;
            int start = pos + 1;
            byte length = data[pos];
            names[i] = new String(data, start, length);
            pos = start + length;
        }
        // three parallel tables of shorts, one after another
        int stride2 = count << 1;
        int stride4 = count << 2;
        for (int i = 0; i < count; i++) {
            page.entryIds[i] = getShort(data, pos);
            page.entryValues[i] = getShort(data, pos + stride2);
            page.entryExtras[i] = getShort(data, pos + stride4);
            pos += 2;
        }
        int cursor = pos + stride4;
        for (int i = 0; i < page.settings.length; i++) {
            page.settings[i] = getShort(data, cursor);
            cursor += 2;
        }
        int next = cursor + 1;
        byte groupCount = data[cursor];
        page.groupKeys = new short[groupCount][];
        page.groupValues = new short[groupCount][];
        for (int entry = 0; entry < count; entry++) {
            for (int group = 0; group < groupCount; group++) {
                short first = getShort(data, next);
                short second = getShort(data, next + 2);
                next += 4;
                if (first != -1 && second != -1) {
                    if (page.groupKeys[group] == null) {
                        page.groupKeys[group] = new short[count];
                        page.groupValues[group] = new short[count];
                        for (int k = 0; k < count; k++) {
                            page.groupKeys[group][k] = -1;
                            page.groupValues[group][k] = -1;
                        }
                    }
                    page.groupKeys[group][entry] = first;
                    page.groupValues[group][entry] = second;
                }
            }
        }
        int pointer = next + 1;
        byte sectionCount = data[next];
        page.sectionIds = new short[sectionCount];
        page.sectionEntryIds = new short[sectionCount][];
        page.sectionTexts = new String[sectionCount][];
        for (int section = 0; section < sectionCount; section++) {
            int idPos = pointer + 1;
            byte entries = data[pointer];
            page.sectionIds[section] = getShort(data, idPos);
            pointer = idPos + 2;
            page.sectionEntryIds[section] = new short[entries];
            page.sectionTexts[section] = new String[entries];
            for (int e = 0; e < entries; e++) {
                page.sectionEntryIds[section][e] = getShort(data, pointer);
                int lengthPos = pointer + 2;
                int textStart = lengthPos + 1;
                byte textLength = data[lengthPos];
                page.sectionTexts[section][e] = new String(data, textStart, textLength);
                pointer = textStart + textLength;
            }
        }
    }

    private static void buildImage(Task task, ImageFrame image) {
        int total = LayoutUtil.readLength(task);
        int dataLength = total;
        short paletteSize = readShort(task);
        short extraSize = readShort(task);
        int keep;
        if (LayoutUtil.readFlag(task) != 0) {
            keep = 1;
        } else {
            keep = 0;
        }
        int headerSize = 33;
        int paletteBytes = paletteSize * 3;
        if (paletteSize > 0) {
            paletteBytes += 12;
            headerSize = 33 + paletteBytes;
        }
        if (extraSize > 0) {
            headerSize += extraSize + 12;
            dataLength = total - (extraSize + 4);
        }
        byte[] bytes = new byte[headerSize + (4 + dataLength - 21 + 10 + 4)];
        int pos = LayoutUtil.readBytes(task, 17, bytes, writeString("\u8950\u4E47\u0D0A\u1A0A\0\r\u4948\u4452", bytes, 0)) + paletteBytes;
        if (extraSize > 0) {
            bytes[pos++] = 0;
            bytes[pos++] = 0;
            bytes[pos++] = (byte) (extraSize >>> 8);
            bytes[pos++] = (byte) (extraSize & 0xff);
            pos = LayoutUtil.readBytes(task, extraSize + 4, bytes, writeString("\u7452\u4E53", bytes, pos));
        }
        writeString("\0\0\u4945\u4E44\uAE42", bytes, LayoutUtil.readBytes(task, dataLength - 21, bytes,
                writeString("\u4944\u4154", bytes, LayoutUtil.readBytes(task, 4, bytes, pos))));
        ImagePalette palette = (ImagePalette) readValue((byte) 33, false, false, task);
        if (palette != null) {
            LayoutUtil.applyImage(bytes, palette.data, image);
        } else {
            LayoutUtil.applyImage(bytes, null, image);
        }
        if (keep == 0) {
            bytes = null;
        }
        image.data = bytes;
    }


    /*
     * Static helpers for a MIDP game: clipped sprite and text drawing, widget layout and scrolling,
     * staged resource loading, key mapping and board moves. They share static state such as context,
     * canvas, resourceCache, playMode and forceGc rather than passing it along. Drawing goes from
     * drawText and drawCell down to glyph and sprite routines, which clip against a Surface before
     * reaching the lcdui Graphics. Layout helpers place the children of containers, then call
     * updateScroll and select so scroll offsets follow the new sizes. Resources step through numbered
     * states in loadResource and are freed by releaseHandle once their reference count drops to zero,
     * which also releases their dependants.
     */
    public static short[][] tables;
    public static boolean dirty;
    public static int tick;
    public static short position;
    public InputReader reader;
    /**
     * Supplies the event target used by selectTab and the dependency table that releaseHandle
     * walks.
     */
    public static Context context;
    public DataTable dataTable;
    public static final int[] lookup = new int[0];
    public static byte[] buffer;
    /**
     * When set, loadResource asks the runtime for a garbage collection after every load.
     */
    public static boolean forceGc;
    public static Settings settings;
    public static byte[] rawBytes;
    public static final int[] offsets = new int[0];
    public static short status;
    /**
     * canPerform compares this with 1 to decide whether auto-play blocks action 1.
     */
    public static int playMode;
    public ResourceHandle handle;
    /**
     * mapKeyCode falls back to this canvas's getGameAction for keys it does not map itself.
     */
    public static GameCanvas canvas;
    /**
     * Its loading list holds resources that are not yet loaded; releaseHandle removes an
     * unfinished resource from it.
     */
    public static ResourceCache resourceCache;

    /**
     * Draws a sub-rectangle of an image sprite at (x, y) relative to the surface offset,
     * intersected with the surface clip when one is in force. surface must be a GraphicsSurface
     * and sprite an ImageSprite, or the casts throw ClassCastException. Bits 16 to 18 of
     * transform, shifted down, are passed as the MIDP drawRegion transform. The anchor 20 is TOP |
     * LEFT. The graphics clip is left set to the drawn rectangle.
     */
    public static void drawClippedImage(Sprite sprite, short x, short y, short srcX, short srcY, short width, short height, int transform, Surface surface) {
        short screenX = (short) (x + surface.offsetX);
        short screenY = (short) (y + surface.offsetY);
        int rotation = transform & 0x70000;
        int rotatedFlag;
        // The four values are 4 to 7 shifted left by 16. These are the MIDP transforms that turn
        // the image by 90 or 270 degrees.
        if (rotation != 327680 && rotation != 393216 && rotation != 458752 && rotation != 262144) {
            rotatedFlag = 0;
        } else {
            rotatedFlag = 1;
        }
        int rotated = rotatedFlag;
        short clipX;
        short clipY;
        short clipWidth;
        // rotated transforms swap the on-screen width and height
        if (rotatedFlag != 0) {
            clipX = screenX;
            clipY = screenY;
            clipWidth = height;
            height = width;
        } else {
            clipX = screenX;
            clipY = screenY;
            clipWidth = width;
        }
        // Intersects the drawn rectangle with the surface clip. Example: clip from x 0 with width
        // 100 and a draw at x 90 with width 20 gives drawRight 110, capped to 100, leaving a width
        // of 10.
        if (!surface.unclipped) {
            short left = surface.clipX;
            short top = surface.clipY;
            int right = left + surface.clipWidth;
            int drawRight = clipX + clipWidth;
            int bottom = top + surface.clipHeight;
            int drawBottom = clipY + height;
            if (left > clipX) {
                clipX = left;
            }
            if (top > clipY) {
                clipY = top;
            }
            if (right < drawRight) {
                drawRight = right;
            }
            if (bottom < drawBottom) {
                drawBottom = bottom;
            }
            clipWidth = (short) (drawRight - clipX);
            height = (short) (drawBottom - clipY);
        }
        // A rectangle clipped to nothing, or given with zero size, draws nothing.
        if (clipWidth > 0 && height > 0) {
            short destX = clipX;
            short destY = clipY;
            short regionWidth = clipWidth;
            short regionHeight = height;
            int regionX;
            int regionY;
            // Trimming on screen shifts the source region by the same amount. For a quarter turn,
            // screen y maps to source x. Example: if clipping moved the top down by 5, regionX
            // becomes srcX + 5.
            if (rotated != 0) {
                regionX = srcX + (clipY - screenY);
                regionY = srcY + (clipX - screenX);
            } else {
                regionX = srcX + (clipX - screenX);
                regionY = srcY + (clipY - screenY);
            }
            ((GraphicsSurface) surface).graphics.setClip(destX, destY, regionWidth, regionHeight);
            // drawRegion takes the source size, which a quarter turn swaps back
            ((GraphicsSurface) surface).graphics.drawRegion(((ImageSprite) sprite).image, regionX, regionY, rotated != 0 ? regionHeight : regionWidth,
                    rotated != 0 ? regionWidth : regionHeight, (transform & 0x70000) >>> 16, destX, destY, 20);
            return;
        }
    }

    /**
     * Lays out a grid whose child 0 is the item container and child 1 is a scroll bar holding up
     * and down arrow buttons. Items are stacked every itemHeight + spacing pixels. The grid needs
     * at least one item, because item 0 supplies the row height.
     */
    public static void layoutGrid(GridView grid, int spacing, int selection, boolean withScrollBar, boolean paged) {
        Container content = (Container) childAt(0, (Container) grid);
        Container scrollBar = (Container) childAt(1, (Container) grid);
        Button upArrow = (Button) childAt(0, scrollBar);
        Button downArrow = (Button) childAt(1, scrollBar);
        short width = grid.width;
        short height = grid.height;
        int contentHeight = height;
        short barHeight = scrollBar.height;
        grid.downArrow = downArrow;
        grid.upArrow = upArrow;
        grid.content = content;
        int count = grid.count;
        short itemHeight = Toolkit.itemAt(0, grid).height;
        int step = itemHeight + spacing;
        // Example: five items 20 high with spacing 4 need 5*20 + 4*4 = 116 pixels. With a height
        // of 100 and a 16 pixel bar, the content height becomes 84 and is then cut to 24 * 3 = 72.
        if (count * itemHeight + (count - 1) * spacing > height) {
            if (withScrollBar) {
                contentHeight = height - barHeight;
                // The scroll bar is moved to the bottom strip that was freed from the content
                // height.
                setPosition(scrollBar.x, (short) (height - barHeight), scrollBar);
            }
            // only whole rows fit into the visible area
            contentHeight = step * (contentHeight / step);
        }
        setSize((short) width, (short) contentHeight, content);
        int itemY = 0;
        // Without overflow this uses the full grid height, so perPage is height / step.
        int perPage = contentHeight / step;
        for (int i = 0; i < count; i++) {
            Widget item = Toolkit.itemAt(i, grid);
            setPosition(item.x, (short) itemY, item);
            // In paged mode each item is stretched to a full page, perPage rows high.
            if (paged) {
                setSize(item.width, (short) (perPage * step), item);
            }
            Toolkit.addChild(content, item);
            itemY += step;
        }
        if (paged) {
            int positions;
            // The number of scroll positions is the item count minus one page plus one, and never
            // less than 1. Example: 5 items with 3 per page give 3 positions.
            if (1 > (positions = count - perPage + 1)) {
                positions = 1;
            }
            grid.count = positions;
            grid.flags &= ~2;
        }
        // Scrolling and selection run only after every item has its final position and size.
        updateScroll((ListView) grid);
        select(selection, false, false, true, grid);
        if (!withScrollBar) {
            Toolkit.setVisible(false, scrollBar);
        }
    }

    /**
     * Draws count characters of text from start. A negative count means through the end of the
     * chars array, and zero draws nothing. Each drawGlyph call returns the advanced x that the
     * next glyph starts from. The first flag stays true until one glyph has actually been drawn.
     * mapChar learns whether each character is the last one, and a zero glyph is skipped.
     */
    public static void drawText(Surface surface, Text text, short x, short y, int start, int count, TextRenderer renderer) {
        FontData font = renderer.font;
        GlyphAtlas glyphs = renderer.glyphs;
        int remaining = count;
        if (count == 0) {
            return;
        }
        if (count < 0) {
            remaining = lengthOf(text.chars) - start;
        }
        int index = start;
        boolean first = true;
        // newer font versions carry kerning pairs
        if (((BitmapFont) font).header[0] > 3) {
            int next = start + 1;
            short ch = text.chars[start];
            boolean last;
            if (remaining == 1) {
                last = true;
            } else {
                last = false;
            }
            short glyph = mapChar(ch, last, (BitmapFont) font);
            for (; remaining > 1; remaining--) {
                short previous = glyph;
                int current = next;
                next++;
                short nextCh = text.chars[current];
                boolean isLast;
                if (remaining == 2) {
                    isLast = true;
                } else {
                    isLast = false;
                }
                glyph = mapChar(nextCh, isLast, (BitmapFont) font);
                if (previous != 0) {
                    int code = glyphIndex(previous, (BitmapFont) font);
                    // A glyph index of 65535 has no entry in the atlas. It is skipped, together
                    // with its kerning.
                    if (code != 65535) {
                        x = Toolkit.drawGlyph(glyphs, surface, code, x, y, first, (BitmapFont) font);
                        first = false;
                        int pair = Toolkit.kerningIndex(previous, glyph, (BitmapFont) font);
                        if (pair != -1) {
                            // Only the second value of the matched kerning pair is used, as an x
                            // adjustment.
                            x += ((BitmapFont) font).kerningPairs[pair].values[1];
                        }
                    }
                }
            }
            if (glyph != 0) {
                int code = glyphIndex(glyph, (BitmapFont) font);
                if (code != 65535) {
                    Toolkit.drawGlyph(glyphs, surface, code, x, y, first, (BitmapFont) font);
                    return;
                }
            }
        } else {
            // The do-while needs remaining to be at least 1 on entry. The non-zero count checked
            // above ensures this for explicit counts.
            do {
                int current = index;
                index++;
                short ch = text.chars[current];
                boolean last;
                if (remaining == 1) {
                    last = true;
                } else {
                    last = false;
                }
                short glyph = mapChar(ch, last, (BitmapFont) font);
                if (glyph != 0) {
                    int code = glyphIndex(glyph, (BitmapFont) font);
                    if (code != 65535) {
                        x = Toolkit.drawGlyph(glyphs, surface, code, x, y, first, (BitmapFont) font);
                        first = false;
                    }
                }
            } while (--remaining != 0);
        }
    }

    /**
     * Advances a resource through its load states. 1 opens the archive entry and reads the header.
     * A non-zero header result moves it to 2, which this call takes no further. 3 skips leading
     * records and sizes the object and table arrays. 4 reads the objects. 6 marks it as loaded.
     * The archive stream is attached to the resource only for the length of the call.
     */
    public static void loadResource(Resource resource) {
        Archive archive = resource.archive;
        Toolkit.prepare(archive);
        InputReader reader = archive.stream;
        if (resource.state == 1) {
            openEntry(archive.entries[resource.entryIndex], reader);
        }
        resource.stream = reader;
        if (resource.state == 1) {
            int next;
            if (Toolkit.readHeader(resource) != 0) {
                next = 2;
            } else {
                next = 3;
            }
            resource.state = (byte) next;
        }
        int objectCount = resource.objectCount;
        if (resource.state == 3) {
            // The counts are read in stream order: records to skip, then the object count, then
            // the table size.
            int skipCount = Toolkit.readCount(resource);
            for (int i = 0; i < skipCount; i++) {
                skipRecord(resource);
            }
            int total = Toolkit.readCount(resource);
            objectCount = total;
            resource.objectCount = total;
            resource.objects = new Object[total];
            resource.tableSize = Toolkit.readCount(resource);
            resource.table = new Object[resource.tableSize];
            resource.readPos = 0;
            resource.loadedCount = 0;
            resource.state = 4;
        }
        if (resource.state == 4) {
            while (resource.loadedCount < objectCount) {
                // loadedCount is kept on the resource, so the index of the next object to read
                // lives with the resource rather than in this call.
                resource.objects[resource.loadedCount] = readObject((byte) 0, true, true, resource);
                resource.loadedCount++;
            }
            resource.tableIndex = 0;
            // The table is kept only while objects are being read and is released once the
            // resource is loaded.
            resource.table = null;
            resource.state = 6;
        }
        resource.stream = null;
        if (forceGc) {
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Turns a raw key code into an internal action number, with 0 for no action. Digits '0' to '9'
     * (codes 48 to 57) become 17 to 26, so '5' (53) gives 22. '*' (42) gives 16 and '#' (35) gives
     * 15.
     */
    public static int mapKeyCode(int keyCode, GameCanvas source) {
        if (keyCode == -9996) {
            return 1;
        }
        if (keyCode == -9997) {
            return 2;
        }
        if (keyCode == -9998) {
            return 3;
        }
        if (keyCode == -9999) {
            return 4;
        }
        if (keyCode == 99999) {
            return 9;
        }
        if (keyCode == -8) {
            return 10;
        }
        if (keyCode == Canvas.KEY_STAR) {
            return 16;
        }
        if (keyCode == Canvas.KEY_POUND) {
            return 15;
        }
        if (keyCode == -5) {
            return 7;
        }
        if (keyCode == -6) {
            return 13;
        }
        if (keyCode == -7) {
            return 14;
        }
        if (keyCode == -10) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        int action;
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            action = keyCode - Canvas.KEY_NUM0 + 17;
        } else {
            switch (keyCode) {
                case 0:
                    action = 0;
                    break;
                case Canvas.KEY_POUND:
                    action = 15;
                    break;
                case Canvas.KEY_STAR:
                    action = 16;
                    break;
                default:
                    if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                        action = keyCode - Canvas.KEY_NUM0 + 17;
                    } else {
                        switch (keyCode) {
                            // Code 8 maps to 10, the same action as -8 above.
                            case 8:
                                action = 10;
                                break;
                            case Canvas.KEY_POUND:
                                action = 15;
                                break;
                            case Canvas.KEY_STAR:
                                action = 16;
                                break;
                            default:
                                action = 0;
                                break;
                        }
                    }
                    if (action != 0) {
                        break;
                    }
                    // fall back to the canvas game actions
                    try {
                        switch (((Canvas) canvas).getGameAction(keyCode)) {
                            case Canvas.UP:
                                action = 1;
                                break;
                            case Canvas.LEFT:
                                action = 3;
                                break;
                            case Canvas.RIGHT:
                                action = 4;
                                break;
                            case Canvas.DOWN:
                                action = 2;
                                break;
                            case Canvas.FIRE:
                                action = 7;
                                break;
                            default:
                                break;
                        }
                        break;
                    } catch (Exception e) {
                        break;
                    }
            }
        }
        return action;
    }

    /**
     * Outside mode 1, a turn may end only in phase 1 when the piece count equals the current
     * player's target and remaining is at most zero. With extraTurn set, remaining must be below
     * zero. Example: remaining 0 with extraTurn gives bonus 1, so the answer is false. In mode 1
     * the answer comes from Toolkit.isComplete.
     */
    private static boolean canFinishTurn(Match match) {
        if (match.mode != 1) {
            Player player = match.players[match.current];
            int reachedFlag;
            if (Toolkit.countOf(match.pieces) == player.target) {
                reachedFlag = 1;
            } else {
                reachedFlag = 0;
            }
            int reached = reachedFlag;
            int doneFlag;
            if (player.remaining <= 0) {
                doneFlag = 1;
            } else {
                doneFlag = 0;
            }
            int done = doneFlag;
            int bonus;
            if (match.extraTurn && player.remaining == 0) {
                bonus = 1;
            } else {
                bonus = 0;
            }
            if (match.phase == 1 && reached != 0 && done != 0 && bonus == 0) {
                return true;
            }
            return false;
        }
        if (match.phase == 1 && Toolkit.isComplete(match)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the cell reached from cell in the given direction. Boards other than shape 3 go
     * through grid positions: direction d is the d-th of those that stay on the board, so no
     * neighbour is off it. On the round board, cell 0 is the centre, and its neighbour in
     * direction d is d*5 + 1, the innermost cell of group d.
     */
    public static short neighbour(short cell, int direction, Board board) {
        short result;
        if (board.shape != 3) {
            int d = -1;
            do {
                result = Toolkit.cellAt(Toolkit.neighbourPosition(cell, ++d, board), board);
            } while (result == -1 || direction-- > 0);
        } else if (cell == 0) {
            result = (short) (direction * 5 + 1);
        } else {
            // round board: rings of 42 sectors around the centre cell
            int kind = Toolkit.kindOf(cell);
            int ring = ringOf(cell);
            int sector = Toolkit.sectorOf(cell);
            if (kind == 1) {
                if (direction == 0) {
                    // Java's % keeps the sign of the dividend, so -1 % 42 is -1. Adding 42 wraps
                    // sector 0 back to 41.
                    int wrapped = (sector + 1) % 42;
                    if (wrapped < 0) {
                        wrapped += 42;
                    }
                    sector = wrapped;
                } else if (direction == 1) {
                    int wrapped = (sector - 1) % 42;
                    if (wrapped < 0) {
                        wrapped += 42;
                    }
                    sector = wrapped;
                } else {
                    ring--;
                }
            } else if (kind != 2 && (kind != 0 || ring != 6)) {
                if (direction == 0) {
                    ring++;
                } else if (ring == 1) {
                    ring = 0;
                    sector = 0;
                } else {
                    ring--;
                }
            } else if (direction == 0) {
                int wrapped = (sector + 1) % 42;
                if (wrapped < 0) {
                    wrapped += 42;
                }
                sector = wrapped;
            } else {
                int wrapped = (sector - 1) % 42;
                if (wrapped < 0) {
                    wrapped += 42;
                }
                sector = wrapped;
            }
            short encoded;
            // Rings 0 to 5 use one cell per block of 7 sectors: block*5 + ring, so ring 2 sector
            // 15 gives 2*5 + 2 = 12. Ring 6 has one cell per sector, numbered from 31, so sector
            // 10 gives 41.
            if (ring < 6) {
                encoded = (short) (sector / 7 * 5 + ring);
            } else {
                encoded = (short) (31 + sector);
            }
            result = encoded;
        }
        return result;
    }

    /**
     * Side 1 puts tab into the right slot at x 96, moves the old right tab to x 66 and hides
     * controls 41 and 42. Any other side puts tab into the left slot at x 66 and moves the old
     * left tab to x 96. Either way, the chosen tab number 1 or 2 is posted to the context's event
     * target.
     */
    public static void selectTab(Button tab, int side, TabBar bar) {
        Resource resource = Toolkit.getResource(131088);
        EventTarget target = context.eventTarget;
        int selectedTab;
        if (side == 1) {
            selectedTab = 1;
            setActiveTab(1);
            Command command = Toolkit.createCommand(resource, 25);
            int code = command.code;
            command.source = tab;
            command.code = code;
            command.argument = 0;
            command.argument = 0;
            Widget previous = bar.rightTab;
            if (previous != null) {
                setPosition((short) 66, previous.y, previous);
            }
            bar.rightTab = tab;
            setPosition((short) 96, tab.y, tab);
            Control first = controlById(41);
            Control second = controlById(42);
            Toolkit.setVisible(false, first);
            Toolkit.setVisible(false, second);
        } else {
            selectedTab = 2;
            setActiveTab(2);
            Command command = Toolkit.createCommand(resource, 26);
            int code = command.code;
            command.source = tab;
            command.code = code;
            command.argument = 0;
            command.argument = 0;
            if (bar.leftTab != null) {
                setPosition((short) 96, bar.leftTab.y, bar.leftTab);
            }
            bar.leftTab = tab;
            setPosition((short) 66, tab.y, tab);
        }
        postEvent(selectedTab, 65536, 0, false, target);
    }

    /**
     * Walks the board depth first from start and records every branch that cannot be extended, up
     * to maxDepth cells, as a path in paths. The fixed arrays of 10 limit maxDepth to 9. Each
     * paths entry must already exist, because cells are appended to it. Returns the number of
     * paths stored. Example: with maxDepth 1, start has no children and becomes the only path.
     */
    private static int collectPaths(Board board, short start, short previous, Text[] paths, int maxDepth) {
        short[] cells = new short[10];
        int[] remaining = new int[10];
        boolean[] extended = new boolean[10];
        // Slot 0 holds the previous cell, so the walk never steps straight back to where it came
        // from.
        cells[0] = previous;
        cells[1] = start;
        remaining[0] = 0;
        int firstCount;
        if (1 >= maxDepth) {
            firstCount = 0;
        } else {
            firstCount = neighbourCount(start, board);
        }
        remaining[1] = firstCount;
        extended[0] = true;
        extended[1] = false;
        int pathCount = 0;
        int depth = 1;
        // depth-first walk; every branch that cannot be extended ends a path
        while (depth > 0) {
            // remaining counts down the directions left to try at each depth, so directions are
            // tried from the highest index down to 0.
            int left = remaining[depth] - 1;
            remaining[depth] = left;
            if (left >= 0) {
                short from = cells[depth - 1];
                short next = neighbour(cells[depth], remaining[depth], board);
                if (next != from) {
                    // Marking the parent as extended stops it from being recorded as an end once
                    // its children are done.
                    extended[depth] = true;
                    depth++;
                    cells[depth] = next;
                    int slot = depth;
                    int count;
                    if (depth >= maxDepth) {
                        count = 0;
                    } else {
                        count = neighbourCount(next, board);
                    }
                    remaining[slot] = count;
                    extended[depth] = false;
                }
                continue;
            }
            if (!extended[depth]) {
                int found = pathCount;
                int length = depth;
                short end = cells[depth];
                int i = pathCount - 1;
                while (true) {
                    if (i < 0) {
                        Text path = paths[found];
                        for (int j = 1; j <= length; j++) {
                            short cell = cells[j];
                            int size = path.size;
                            int newSize = size + 1;
                            Toolkit.ensureCapacity(newSize, path);
                            path.items[size] = cell;
                            path.size = newSize;
                        }
                        pathCount = found + 1;
                        break;
                    }
                    Text other = paths[i];
                    // skip paths ending on a cell already reached
                    if (elementAt(sizeOf(other) - 1, other) == end) {
                        pathCount = found;
                        break;
                    }
                    i--;
                }
            }
            depth--;
        }
        return pathCount;
    }

    /**
     * Scrolls the list so its items start at the content origin. A centred list that fits instead
     * receives half the free space as a negative offset. The items are refreshed and relaid even
     * when the list is empty.
     */
    public static void updateScroll(ListView list) {
        if (list.count > 0) {
            Widget first = firstItem(list);
            Widget last = lastItem(list);
            Container content = list.content;
            int overflow;
            if (list.vertical) {
                if (contentHeight(list) > content.height) {
                    overflow = 1;
                } else {
                    overflow = 0;
                }
            } else if (Toolkit.contentWidth(list) > content.width) {
                overflow = 1;
            } else {
                overflow = 0;
            }
            short scrollX = content.scrollX;
            short scrollY = content.scrollY;
            if (list.centered && overflow == 0) {
                if (list.vertical) {
                    // Example: content height 100, first.y 0, last item at y 40 and 20 high gives
                    // 100 + 0 - 59 = 41, so the offset is -41/2 = -20 after Java's truncating
                    // division.
                    scrollY = (short) (-(content.height + first.y - (short) (last.y + last.height - 1)) / 2);
                } else {
                    scrollX = (short) (-(content.width + first.x - (short) (last.x + last.width - 1)) / 2);
                }
            } else if (list.vertical) {
                scrollY = first.y;
            } else {
                scrollX = first.x;
            }
            Toolkit.scrollTo(scrollX, scrollY, content);
        }
        refreshItems(list);
        list.relayout();
    }

    /**
     * When flag is non-zero and the MG_PRODUCTS text is non-empty and differs from the NULL text,
     * builds the more-games menu inside section 12. flag is stored in options only if that menu
     * ends up with entries.
     */
    public static void checkMoreGames(int flag, MenuOptions options) {
        if (flag != 0) {
            Text products = new Text(Toolkit.toJavaString(getText("MG_PRODUCTS")), 2);
            if (lengthOf(products.chars) > 0 && !textEquals(getText("NULL"), products)) {
                Text header = getText("hdr");
                setTitle(Toolkit.toJavaString(Toolkit.substring(header, 0, lengthOf(header.chars))));
                setScreenMode(0);
                Toolkit.beginSection(12);
                Menu menu = new Menu();
                Text moreGames = getText("moregames");
                fillMenu(Toolkit.toJavaString(Toolkit.substring(moreGames, 0, lengthOf(moreGames.chars))), menu);
                showMenu(menu);
                int hasEntries;
                if (menu.entries.length > 0) {
                    hasEntries = 1;
                } else {
                    hasEntries = 0;
                }
                Toolkit.endSection(12);
                if (hasEntries != 0) {
                    options.moreGames = flag;
                }
            }
        }
    }

    /**
     * Decrements the handle's reference count and unloads its resource at zero. Then every
     * dependant found in the dependency table, up to 7, is released in turn, recursively, even
     * when this count has not reached zero. A handle already at zero goes to -1 and is not
     * unloaded.
     */
    public static void releaseHandle(ResourceHandle handle) {
        DependencyTable dependencies = context.dependencies;
        handle.refCount--;
        int refs = handle.refCount;
        int id = handle.id;
        if (refs == 0) {
            Resource resource = handle.resource;
            if (resource != null) {
                // A resource still loading is always cancelled. A loaded or idle one loses its
                // objects only when canUnload agrees. The handle lets go of the resource in either
                // case.
                if (canUnload(resource) || resource.state != 6 && resource.state != 0) {
                    if (resource.state != 6 && resource.state != 0) {
                        // still loading: drop it from the pending list
                        resourceCache.loading.removeElement(resource);
                        resource.state = 0;
                    } else {
                        resource.objects = null;
                        resource.state = 0;
                    }
                }
                handle.resource = null;
            }
            handle.refCount = 0;
        }
        int[] dependents = new int[7];
        int count = Toolkit.findDependents(id, dependents, dependencies);
        for (int i = 0; i < count; i++) {
            releaseHandle(getHandle(dependents[i]));
        }
    }

    /**
     * Draws the sprite for one cell when its row lies in the inclusive range from minRow to
     * maxRow, and reports whether it did. Types 0 and 1 use frame 0. Other types use frame 1 +
     * colour, and special types add 7 more. Example: special colour 2 gives frame 10.
     */
    public static boolean drawCell(short cell, int minRow, int maxRow, Board board, Surface surface, SpriteSheet sheet) {
        int row = Toolkit.rowOf(cell, board);
        int column = columnOf(cell, board);
        if (row <= maxRow && row >= minRow) {
            int type = cellType(cell, board);
            int frame;
            if (type != 0 && type != 1) {
                boolean special = isSpecialType(type);
                int color = cellColor(cell, board);
                if (color == 8) {
                    color = board.firstColor;
                } else if (color == 7) {
                    color = board.secondColor;
                } else if (special && color == 6) {
                    // Example: special cell 20 with colour 6 takes colour 20 % 6 = 2.
                    color = cell % 6;
                }
                int base = 1 + color;
                frame = base;
                if (special) {
                    frame = base + 8 - 1;
                }
            } else {
                frame = 0;
            }
            // screen position packed as x in the high and y in the low 16 bits
            int packed = cellPosition(row, column, type);
            short x = (short) (packed >> 16);
            short y = (short) (packed & 0xffff);
            // Frame 15 draws nothing, yet the cell still counts as drawn.
            if (frame != 15) {
                Sprite sprite = sheet.sprites[frame];
                drawImage(sprite, x, y, (short) 0, (short) 0, sprite.width, sprite.height, surface);
            }
            return true;
        }
        return false;
    }

    /**
     * Action 12 is always refused. Every other action is allowed once, tracked by bit 1 << action
     * in usedActions: action 3 uses bit 8. The match must not be waiting, the current player must
     * be ready and this player active. Under auto-play with playMode 1, action 1 is blocked.
     */
    public static boolean canPerform(Match match, int action, Player player) {
        int autoFlag;
        if (Toolkit.isAutoPlay(match) && playMode == 1) {
            autoFlag = 1;
        } else {
            autoFlag = 0;
        }
        int automatic = autoFlag;
        int isFirst;
        if (action == 1) {
            isFirst = 1;
        } else {
            isFirst = 0;
        }
        if (action != 12) {
            int used;
            if ((player.usedActions & 1 << action) != 0) {
                used = 1;
            } else {
                used = 0;
            }
            if (used == 0 && !isWaiting(match) && isReady(match.players[match.current]) && player.active && (automatic == 0 || isFirst == 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the smallest start and largest end of the children along an axis, packed by
     * Toolkit.pack: x and width for axis 0, y and height otherwise. Child 0 seeds both values, and
     * the loop covers the rest from the last child down to index 1. Example: children spanning x
     * 10 to 30 and 50 to 55 give 10 and 55. An empty container gives 0 and 0.
     */
    public static int getSpan(Container container, int axis) {
        short count = Toolkit.childCount(container);
        short min = 0;
        short max = 0;
        if (count > 0) {
            Widget child = childAt(0, container);
            short start;
            if (axis == 0) {
                start = child.x;
            } else {
                start = child.y;
            }
            short size;
            if (axis == 0) {
                size = child.width;
            } else {
                size = child.height;
            }
            min = start;
            max = (short) (start + size);
        }
        for (int i = count - 1; i > 0; i--) {
            Widget child = childAt(i, container);
            short start;
            if (axis == 0) {
                start = child.x;
            } else {
                start = child.y;
            }
            short size;
            if (axis == 0) {
                size = child.width;
            } else {
                size = child.height;
            }
            short newMin = start;
            if (min < start) {
                newMin = min;
            }
            min = newMin;
            short newMax;
            if (max > (newMax = (short) (start + size))) {
                newMax = max;
            }
            max = newMax;
        }
        return Toolkit.pack(min, max);
    }

    /**
     * Child 0 of the panel must be a Scroller. Directions 0 and 1 use its start point and
     * directions 2 and 3 its end point. Directions 0 and 3 negate the pair, so direction 0 yields
     * minus the start and direction 3 minus the end.
     */
    public static int getOffset(int direction, Panel panel, Toolkit toolkit) {
        int dx;
        int dy;
        if (direction != 2 && direction != 3) {
            dx = (short) ((Scroller) childAt(0, panel)).startX();
            dy = (short) ((Scroller) childAt(0, panel)).startY();
        } else {
            dx = (short) ((Scroller) childAt(0, panel)).endX();
            dy = (short) ((Scroller) childAt(0, panel)).endY();
        }
        if (direction == 3 || direction == 0) {
            dx = -dx;
            dy = -dy;
        }
        return Toolkit.pack((short) dx, (short) dy);
    }


    /*
     * Holds game-wide static state (cursor coordinates, the active cell, current screen and dialogs,
     * actor list, labels, scratch route list, debug log buffer) beside helpers that update UI items,
     * read and write serialized data, and set audio volume. Many helpers reach the main view's queue
     * through appContext, so entries, dialogs and counters share that one queue. Readers take a Task and
     * pull fields in a fixed order through LayoutUtil. Path drawing runs drawCellPath, then
     * drawRoutes, then drawLink; selection runs select, then setFocus, then sendEvent; tabs run
     * activateFrame, then setActive.
     */
    /**
	 * Shared cursor coordinates, read by isOutsideRadius and placeLines.
	 */



    public static int menuState;
    /**
	 * The context that setInput makes over its pixel data; isAt compares its cell.
	 */
    public static Sprite inputContext;
    /**
     * Scratch list that drawRoutes sizes to 14 scripts and fills with collected routes.
     */
    public static Script[] routeList = new Script[14];
    public static Source audioPlayer2;
    public static Layer renderTarget;
    public static PaletteData currentScreen;
    public static PaletteData lastDialog;
    /**
     * Searched by languageIndex, which compares the first two codes of each label.
     */
    public static String[] labels;
    /**
	 * Indexed by counter number in isAvailable and isInProgress.
	 */
    public static final int[] cosineTable = new int[0];


    public static void applyScroll(ScrollState scroll) {
        // Axis 0 adds offset to left, axis 1 adds offset to baseTop, and axes 2 and 3 use left and
        // top unchanged; any other axis does nothing while useOffset is set.
        if (scroll.useOffset) {
            if (scroll.axis == 0) {
                scrollTo((short)(scroll.left + scroll.offset), scroll.top, scroll.target);
                return;
            }
            if (scroll.axis == 2 || scroll.axis == 3) {
                scrollTo(scroll.left, scroll.top, scroll.target);
                return;
            }
            if (scroll.axis == 1) {
                scrollTo(scroll.left, (short)(scroll.baseTop + scroll.offset), scroll.target);
                return;
            }
        }
        else {
            // Without an offset, restPosition replaces left as the x coordinate.
            scrollTo(scroll.restPosition, scroll.top, scroll.target);
        }
    }

    public static void commitEntry(Entry entry) {
        if (entry.dirty) {
            GameCore core = cache.core;
            // The value is re-resolved only while menuState is 0, but the dirty flag is cleared
            // either way.
            if (menuState == 0) {
                entry.value = LayoutUtil.resolveValue(entry.value, core);
            }
            entry.dirty = false;
        }
        // State reset and dequeue happen even when the entry was not dirty.
        entry.state = 0;
        appContext.mainView.queue.dequeue(entry.handle);
    }

    private static int pickRatioIndex(boolean lowest, GameStats metrics) {
        // The random index is kept only when every total is zero, because any nonzero total
        // replaces it.
        int result = LayoutUtil.random((short)0, (short)5);
        int best = lowest ? 1000 : 0;
        for (int i = 5; i >= 0; i--) {
            short total = metrics.totals[i];
            short hit = metrics.hits[i];
            if (total > 0) {
                // Hit rate in per-mille with truncation: 2 hits of 3 gives 666. Because the loop
                // runs from 5 down and ties replace the result, the lowest index wins a tie. For
                // hits 3 of 4 at index 2 (750) and 1 of 2 at index 4 (500), lowest picks 4 and
                // highest picks 2.
                int ratio = hit * 1000 / total;
                if ((lowest && ratio <= best) || (!lowest && ratio >= best)) {
                    result = i;
                    best = ratio;
                }
            }
        }
        return result;
    }

    public static void seek(int offset, Cursor cursor) {
        final int size = totalSize(cursor);
        final int chunkSize = cursor.chunkSize;
        int chunk;
        int remaining;
        // An offset at or past the end clamps to the end of the last chunk: size 100 and chunkSize
        // 32 give chunk 3 and remaining 4, while offset 40 gives chunk 1 and remaining 8.
        if (offset >= size) {
            chunk = (size - 1) / chunkSize;
            remaining = size - chunk * chunkSize;
        }
        else {
            chunk = offset / chunkSize;
            remaining = offset % chunkSize;
        }
        int skipped = 0;
        // Seeking forward inside the open chunk skips only the difference; any other target
        // reopens the chunk and skips from its start.
        if (chunk == cursor.chunkIndex && remaining >= cursor.position) {
            remaining -= cursor.position;
        }
        else {
            cursor.chunkIndex = chunk;
            LayoutUtil.closeStream(cursor);
            openChunk(cursor.chunkIndex, cursor);
        }
        // Starting at -1 lets the loop run once, and stopping when skip returns 0 prevents an
        // endless loop at end of stream.
        int step = -1;
        try {
            while (skipped < remaining && step != 0) {
                step = (int)cursor.stream.skip(remaining - skipped);
                skipped += step;
            }
        }
        catch (Exception ex) {
            // On failure, the bytes skipped before the exception are still added to the position.
            ex.printStackTrace();
        }
        cursor.position += skipped;
    }

    public static boolean advanceChild(int n, Screen screen) {
        boolean done = false;
        screen = screen.children[n];
        // State 3 means the child is resumed instead of updated.
        if (screen.state != 3) {
            LayoutUtil.updateScreen(screen);
        }
        else {
            LayoutUtil.resumeScreen(screen);
        }
        // A child with no source only starts loading and reports false; a source that is not ready
        // also gives false.
        if (screen.source == null) {
            LayoutUtil.loadScreen(screen.sourceId, screen);
        }
        else if (isReady(screen.source)) {
            if (isReady(screen.source) && screen.frame < LayoutUtil.frameCount(screen) && screen.nextFrame != -1) {
                done = true;
            }
            // When the frame is out of range or nextFrame is -1, both are forced to 7 and the
            // child still counts as done.
            if (!done) {
                screen.frame = 7;
                screen.nextFrame = 7;
                done = true;
            }
        }
        return done;
    }

    /**
     * Returns 12 when the active game is extended and 2 otherwise, for every menu kind.
     */
    public static int itemLimit(Menu menu) {
        if (menu.kind != 2) {
            int n = 2;
            if (GameCore.activeGame.extended) {
                n = 12;
            }
            return n;
        }
        final Cell cell = GameCore.activeGame;
        int n = 2;
        if (cell.extended) {
            n = 12;
        }
        return n;
    }

    public static void showDialog(PaletteData screen, PaletteData nextDialog) {
        // Selection is reset before show is called, so the dialog opens on its first entry.
        if (nextDialog != null) {
            nextDialog.selection = 0;
        }
        LayoutUtil.attach(appContext.mainView, appContext.mainView);
        currentScreen = screen;
        dialog = nextDialog;
        lastDialog = null;
        // The render target is queued only after the screen and dialog fields are set.
        appContext.mainView.queue.enqueue(renderTarget);
        if (nextDialog != null) {
            nextDialog.show(1);
        }
    }

    public static void setDirection(boolean forward, Indicator indicator) {
        LayoutParams params = indicator.params;
        // Attribute 2 is set to 6 for forward and 12 for backward.
        int n = forward ? 6 : 12;
        LayoutUtil.setAttribute(2, (short)n, params);
        boolean positive = params.speed > 0;
        // Flips the sign of speed so it points the chosen way; a speed of 0 counts as not positive
        // and stays 0.
        if (positive != forward) {
            params.speed = (short)(-params.speed);
        }
        // Icon and label are visible only while moving forward.
        LayoutUtil.setVisible(forward, params.icon);
        LayoutUtil.setVisible(forward, (Item)params.label);
    }

    public static boolean isOutsideRadius(int dx, int dy, FocusTarget target, int extra, int radius, LayoutUtil layout) {
        // Input deltas are scaled by 18/500 with truncation, so dx 250 moves x by 9.
        final int offsetX = 18 * dx / 500;
        final short x = cursorX;
        final short y = cursorY;
        final int packed = LayoutUtil.clampPosition((short)(offsetX + x), (short)(y + 18 * dy / 500), target);
        // clampPosition packs x in the high 16 bits and y in the low 16 bits.
        final short newX = (short)(packed >> 16);
        final int distY = (short)(packed & 0xFFFF) - y;
        final int distX = newX - x;
        // Squared distances are compared, so no square root is needed; radius 50 gives a limit of
        // 9, so a move of 9 or more counts as outside.
        final int limit = 18 * radius / 100;
        return distY * distY + distX * distX >= limit * limit;
    }

    public static void setColor(short[] array, DrawContext context) {
        boolean same = false;
        final short[] current = context.color;
        // Only the first three components are compared and copied, and applyColor runs only when
        // they change.
        if (current[0] == array[0] && current[1] == array[1] && current[2] == array[2]) {
            same = true;
        }
        if (!same) {
            context.color[0] = array[0];
            context.color[1] = array[1];
            context.color[2] = array[2];
            LayoutUtil.applyColor(context);
        }
    }

    public static void select(int n, boolean attach, boolean announce, boolean value, ListContainer list) {
        final int previous = list.selected;
        list.selected = n;
        // The old item loses focus only if it is a valid index that differs from the new one.
        if (previous >= 0 && previous != n && previous < list.count) {
            setFocus(false, false, true, (Node)list.items[previous]);
        }
        final Node node = (Node)list.items[n];
        applyStyle(node, false, list.style);
        setFocus(true, announce, value, node);
        // selected is updated before refresh, and lastSelected is updated only after all
        // notifications.
        list.refresh();
        if (attach) {
            LayoutUtil.attach((Item)node, appContext.mainView);
        }
        list.lastSelected = list.selected;
    }


    public static boolean isExpanded(TabPanel panel) {
        // Expanded means everything is visible, with the third frame at y 236 and the header at y
        // 16.
        return panel.visible && panel.header.visible && panel.frames[2].visible && panel.frames[2].y == 236 && panel.header.y == 16;
    }



    public static void openMenu(Menu menu) {
        prepareMenu(menu);
        final GameScene scene = LayoutUtil.sceneFor(currentArea());
        final Source source = scene.painter;
        final Cell activeGame = GameCore.activeGame;
        final Pointer pointer = source.pointer;
        // The path of the active cell is drawn on element 0 of the current scene's source, and the
        // panel is then marked dirty so it redraws.
        drawCellPath(activeGame, (Measurable)(Line)elementAt(0, source), pointer);
        scene.panel.setDirty(true);
    }

    public static void placeLines(Source source) {
        // The short casts keep the 16-bit wraparound of the cursor position.
        final short x = (short)((short)(cursorX + 120) - 120);
        final short y = (short)((short)(cursorY + 151) - 151);
        int i = 1;
        while (i >= 0) {
            LayoutUtil.moveLine(x, y, (Line)elementAt(i, source));
            --i;
        }
    }

    public static void updateCounter(Slot slot, Renderer renderer) {
        final Label label = labelAt(LayoutUtil.lookup(188439), 41);
        int count = LayoutUtil.countOf(slot.items);
        if (!isFinished(activeGame)) {
            // An unfinished game counts as one more item, and the total is capped at 99.
            ++count;
        }
        if (count >= 99) {
            count = 99;
        }
        LayoutUtil.setText(new Script(count, 2), label);
    }

    // Reads a short stored in up to three bytes; the low bit of a byte marks that another one follows.
    public static short readVarShort(Task task) {
        int n = LayoutUtil.readByte(task);
        int value = n >> 1;
        if ((n & 0x1) != 0x0) {
            n = LayoutUtil.readByte(task);
            // The second byte's low bit is its continuation flag, so its bits 1 to 7 fill bits 7
            // to 13. A first byte of 5 gives 2 with a flag, and a second byte of 4 then gives 256
            // | 2 = 258.
            value = ((n << 6 & 0xFFFFFF80) | (value & 0x7F));
            if ((n & 0x1) != 0x0) {
                n = LayoutUtil.readByte(task);
                value = ((n << 13 & 0xFFFFC000) | (value & 0x3FFF));
            }
        }
        // The cast keeps only 16 bits of the assembled value.
        return (short)value;
    }

    public static void flush(RecordBuffer record) {
        if (record.pending != 0) {
            // The first four bytes are left out of the sum, and the write position is rewound to 0
            // before writeChecksum.
            final int sum = (int)LayoutUtil.checksum(record.data, 4, record.size - 4);
            record.offset = 0;
            writeChecksum(sum, record);
            LayoutUtil.saveRecord(record.name, record.data, record.size, true);
        }
        // Data and name are dropped even when nothing was pending, so the record must be filled
        // again before reuse.
        record.data = null;
        record.name = null;
    }



    private static void drawCellPath(final Cell cell, final Measurable measurable, final Pointer pointer) {
        // The route starts at the origin of the cell's current entry.
        final short origin = cell.entries[cell.current].origin;
        LayoutUtil.beginPath(origin, measurable);
        LayoutUtil.commit();
        drawRoutes(origin, cell.grid, measurable, pointer);
        // Each drawing stage is committed on its own, and the pointer is finished before it is
        // released.
        LayoutUtil.commit();
        LayoutUtil.reset();
        finishPointer(pointer);
        LayoutUtil.releasePointer(pointer);
    }


    private static void readViewport(Task task, Viewport viewport) {
        // Schema (tag 112) is read before style (tag 37), matching the stream order.
        viewport.schema = (Schema)readValue((byte)112, true, false, task);
        viewport.style = (Style)readValue((byte)37, true, false, task);
        if (viewport.schema instanceof ImageFrame) {
            // An image-frame schema shares its frames array with the style instead of copying it.
            viewport.style.frames = ((ImageFrame)viewport.schema).frames;
        }
    }

    public static void applyVolume(Sound sound) {
        // beginAudio and endAudio bracket the update, and endAudio still runs because any
        // exception is swallowed.
        beginAudio();
        try {
            if (sound.player != null) {
                final VolumeControl volumeControl = (VolumeControl)((Controllable)sound.player.handle).getControl("VolumeControl");
                if (volumeControl != null) {
                    audioSettings();
                    // volume times masterVolume behaves as fixed point with 65536 as full: 256 and
                    // 256 give 256*100*256 >> 16 = 100.
                    volumeControl.setLevel(sound.volume * 100 * appContext.settings.masterVolume >> 16);
                }
            }
        }
        catch (Exception ex) {}
        LayoutUtil.endAudio();
    }

    public static int languageIndex(short n) {
        Script script = null;
        // Every language id selects the "en" script.
        switch (n & 0xFFF) {
        case 11: {
            script = toShortString("en");
            break;
        }
        default: {
            script = toShortString("en");
            break;
        }
        }
        final Script expected = new Script(script, 2);
        // The first label whose first two codes match wins; -1 means none matched.
        for (int i = 0; i < languageIsoCodes.length; ++i) {
            if (sameContent(LayoutUtil.slice(0, 2, toShortString(languageIsoCodes[i])), expected)) {
                return i;
            }
        }
        return -1;
    }

    public static void fillRow(final Slot slot, final Tile tile) {
        for (int i = 5; i >= 0; --i) {
            // Child indices start at 79 plus six per row, so row 2 binds children 91 to 96.
            LayoutUtil.bindValue(slot.values[i], LayoutUtil.child(LayoutUtil.lookup(172053), 79 + tile.row * 6 + i));
        }
    }

    public static void readMetrics(final Task task, final Metrics metrics) {
        // Reads the asset, the value, then one flag byte where any nonzero value means true.
        metrics.asset = (Asset)readValue((byte)0, true, false, task);
        metrics.value = LayoutUtil.readValue(task);
        boolean b;
        if (LayoutUtil.readByte(task) != 0x0) {
            b = true;
        }
        else {
            b = false;
        }
        LayoutUtil.setMetricsFlag(b, metrics);
    }

    public static boolean isAvailable(final int counter, final InputHandler handler) {
        final TimedActor actor = actorList[counter];
        final Counter c = actor.counter;
        final int value = c.value;
        final int limit = actor.limit;
        // A limit of -1 is never available; otherwise the counter must be queued and either not
        // started (0 or less) or at or past its limit.
        return limit != -1 && isTracked(c, appContext.mainView.queue) && (value <= 0 || value >= limit);
    }

    public static void drawLink(final short n, final Measurable measurable, final Pointer pointer) {
        final int start = measurable.startOf(n);
        // Start and end points are packed with x in the high 16 bits and y in the low 16 bits.
        final short startX = (short)(start >> 16);
        final short startY = (short)(start & 0xFFFF);
        final int end = measurable.endOf(n);
        LayoutUtil.drawSegment(startX, startY, (short)(end >> 16), (short)(end & 0xFFFF), pointer);
    }

    public static void setIndex(final int index, final LayoutParams params) {
        // Types 0 and 1 also set the marker for indices below 6, but only type 0 notifies the
        // listener.
        switch (params.type) {
        default: {
            LayoutUtil.applyIndex(index, params);
            break;
        }
        case 0: {
            LayoutUtil.applyIndex(index, params);
            if (index < 6) {
                LayoutUtil.setMarker(LayoutUtil.entryAt(LayoutUtil.lookup(106509), 0), params);
            }
            LayoutUtil.notifyIndex(params.listener, index);
            break;
        }
        case 1: {
            LayoutUtil.applyIndex(index, params);
            if (index < 6) {
                LayoutUtil.setMarker(LayoutUtil.entryAt(LayoutUtil.lookup(106509), 0), params);
            }
            break;
        }
        }
    }

    private static void resetCell(final Cell cell) {
        clearPath(cell);
        // Phase 6 and marker state 3 are the reset values set after the path is cleared.
        cell.phase = 6;
        cell.moving = false;
        cell.selected = false;
        cell.marker.state = 3;
    }

    public static boolean isInProgress(final int n, final InputHandler handler) {
        final TimedActor actor = actorList[n];
        final Counter c = actor.counter;
        final int value = c.value;
        // True only for a queued counter strictly between 0 and its limit, so it never overlaps
        // isAvailable.
        return isTracked(c, appContext.mainView.queue) && value > 0 && value < actor.limit;
    }

    public static void initLine(final Effect effect) {
        final Task task = effect.context.task;
        final Item item = (Item)LayoutUtil.itemAt(0, task);
        effect.line = new Line();
        // The new line copies the bounds of the task's first item, and its end comes from the next
        // index.
        applyPixels(makeShortArray(item.x, item.y, item.width, item.height), effect.line);
        effect.end = lineEnd(task, 1 + effect.index);
    }

    public static int countTargets(final short target, final Cell cell) {
        int count = 0;
        for (int i = cell.count - 1; i >= 0; --i) {
            // Only the first count entries are scanned.
            if (cell.entries[i].target == target) {
                ++count;
            }
        }
        return count;
    }

    private static void writeMetrics(final Buffer buffer, final GameStats metrics) {
        // Each kind has a fixed layout that readers must follow in the same order. Kind 1 stores
        // six hits, then six totals (the arrays pickRatioIndex reads), then the value; kind 2
        // stores the cell, 4 extra ints, 25 stats and a flag; other kinds store 4 stats and a
        // flag.
        switch (metrics.kind) {
        default: {
            writeInts(metrics.stats, 4, buffer);
            writeFlag(true, buffer);
            break;
        }
        case 1: {
            LayoutUtil.writeShorts(metrics.hits, 6, buffer);
            LayoutUtil.writeShorts(metrics.totals, 6, buffer);
            writeValue(metrics.value, buffer);
            break;
        }
        case 2: {
            writeCell(buffer, metrics.cell);
            writeInts(metrics.extra, 4, buffer);
            writeInts(metrics.stats, 25, buffer);
            writeFlag(true, buffer);
            break;
        }
        }
    }


    public static void fitLine(final Item item, final Effect effect) {
        if (item instanceof Node) {
            final byte kind = ((Node)item).kind;
            // Only these node kinds move the line; it keeps its x and width, takes the item's
            // bottom and height, and the target is resized to match.
            if (kind == -10 || kind == -11 || kind == -12 || kind == -16 || kind == -13) {
                final Item line = effect.line;
                final short bottom = bottomOf(item);
                final short height = item.height;
                final short x = line.x;
                final short width = line.width;
                LayoutUtil.setVisible(true, line);
                setBounds(x, bottom, width, height, line);
                setSize(width, height, (Item)effect.target);
            }
        }
    }

    public static int cachedDistance(final Cell cell) {
        // 6 marks a distance not yet computed, so a real distance of 6 is recomputed on every
        // call.
        if (cell.cached == 6) {
            final short target = cell.entries[cell.current].target;
            cell.cached = LayoutUtil.distance(nodeIndex(target, cell.grid), cell.grid);
        }
        return cell.cached;
    }

    public static Item focusedItem(final Container container) {
        final Item[] items = container.items;
        // Searches from the last item for a visible one owned by the focus.
        for (int i = container.count - 1; i >= 0; --i) {
            if (items[i].visible && sameItem((Item)items[i].owner, (Item)container.focus)) {
                return items[i];
            }
        }
        final Item[] fallback = container.items;
        // With no match this returns the last item, or index 0 when count is 0, so the array must
        // hold at least one item.
        final int last = (container.count > 0) ? (container.count - 1) : 0;
        return fallback[last];
    }

    private static void setActive(final boolean active, final Frame frame) {
        LayoutUtil.setVisible(active, frame.tab);
        Viewport viewport;
        Style style;
        if (active) {
            viewport = frame.activeViewport;
            style = frame.activeStyle;
        }
        else {
            viewport = frame.idleViewport;
            style = frame.idleStyle;
        }
        applyViewport(viewport, frame.content);
        final Panel panel = frame.panel;
        panel.style = style;
        LayoutUtil.refreshPanel(panel);
        final Highlight highlight = frame.highlight;
        boolean highlighted;
        // Highlight is the inverse of the active state, while tab and badge follow it.
        if (!active) {
            highlighted = true;
        }
        else {
            highlighted = false;
        }
        LayoutUtil.setHighlighted(highlighted, highlight);
        LayoutUtil.setVisible(active, frame.badge);
    }

    public static int linkTarget(final short n, final Grid grid) {
        // The word at (n + 8) * 2 is an offset, and the target is the word 2 past it; n 0 reads
        // its offset from 16.
        return LayoutUtil.readWord(LayoutUtil.readWord((n + 8) * 2, grid) + 2, grid);
    }

    public static boolean isOptionEnabled() {
        return options().enabled;
    }

    public static void drawRoutes(final short origin, final Grid grid, final Measurable measurable, final Pointer pointer) {
        ensureScripts(routeList, 14);
        // Up to 7 routes from the origin fill the scratch list.
        final int count = collectRoutes(grid, origin, (short)(-1), routeList, 7);
        // Step i of every route is drawn on layer i; step 0 is the origin, and routes with i or
        // fewer steps stop contributing.
        for (int i = 1; i <= 6; ++i) {
            for (int j = count - 1; j >= 0; --j) {
                final Script script = routeList[j];
                if (lengthOf(script) > i) {
                    drawLink(shortAt(i, script), measurable, pointer);
                }
            }
            LayoutUtil.nextLayer();
        }
    }

    public static boolean sameContent(final Script first, final Script second) {
        final int length = lengthOf(second.chars);
        // Lengths come from lengthOf, so only codes within that length are compared.
        if (lengthOf(first.chars) != length) {
            return false;
        }
        final short[] codes = first.chars;
        for (int i = 0; i < length; ++i) {
            if (second.chars[i] != codes[i]) {
                return false;
            }
        }
        return true;
    }

    public static void log(final String s, final int n) {
        if (GameCore.debug) {
            if (GameCore.logBuffer == null) {
                GameCore.logBuffer = new StringBuffer();
            }
            // The shared buffer is cleared and reused on each call; an unknown level gets no
            // prefix, and nothing prints while debugging is off.
            GameCore.logBuffer.setLength(0);
            switch (n) {
            case 1: {
                GameCore.logBuffer.append("I:");
                break;
            }
            case 2: {
                GameCore.logBuffer.append("S:");
                break;
            }
            case 3: {
                GameCore.logBuffer.append("W:");
                break;
            }
            case 4: {
                GameCore.logBuffer.append("E:");
                break;
            }
            }
            GameCore.logBuffer.append(s);
            System.out.println(GameCore.logBuffer.toString());
        }
    }

    private static int storeScore(final LayoutUtil layout) {
        LayoutUtil.finish(layout);
        final Cell activeGame = GameCore.activeGame;
        final int score = computeScore(activeGame);
        activeGame.entries[activeGame.current].score = score;
        // Always reports 1 after storing the score on the current entry.
        return 1;
    }

    public static void placeParams(final short x, final short y, final short width, final short height, final int n, final Object o, final LayoutParams params) {
        if (params.type != 2) {
            LayoutUtil.place(x, y, width, height, n, o, true, params);
        }
        else {
            LayoutUtil.place(x, y, width, height, n, o, true, params);
        }
    }

    public static int totalSize(final Cursor cursor) {
        if (cursor.mode != 0) {
            return cursor.count;
        }
        // Mode 0 sums 8 plus 4 and the length for each entry, so lengths 10 and 20 give 46; other
        // modes use count directly.
        int size = 8;
        for (int i = 0; i < cursor.count; ++i) {
            size += 4 + cursor.entries[i].length;
        }
        return size;
    }

    private static void setOptionEnabled(boolean b) {
        LayoutUtil.setOption(b, options());
    }

    // Binary search over records of eight entries whose last entry holds the id.
    public static int findFrame(short id, ImageFrame frame) {
        int low = 0;
        // Records must be sorted by id, compared unsigned. The result is a record index, and 65535
        // means not found.
        int high = (frame.frames.length >> 3) - 1;
        final int key = id & 0xFFFF;
        while (low <= high) {
            final int mid = low + high >> 1;
            final int value = frame.frames[(mid << 3) + 7] & 0xFFFF;
            if (key == value) {
                return mid;
            }
            if (key < value) {
                high = mid - 1;
                continue;
            }
            low = mid + 1;
        }
        return 65535;
    }

    public static void insertCode(int position, short code, Script script) {
        final int length = lengthOf(script.chars);
        // Positions past the length are ignored. Copying starts at length + 1, so length 3 and
        // position 1 move codes 3, 2 and 1 up one place before the insert.
        if (position <= length) {
            ensureCapacity(length + 1, script);
            for (int i = length + 1; i > position; --i) {
                script.chars[i] = script.chars[i - 1];
            }
            script.chars[position] = code;
        }
    }

    public static void setSpriteBounds(short x, short y, short width, short height, Sprite sprite) {
        // Per-sprite offsets are added to the position but not to the size.
        sprite.x = (short)(x + sprite.offsetX);
        sprite.y = (short)(y + sprite.offsetY);
        sprite.width = width;
        sprite.height = height;
    }

    public static int statusOffset(Status status) {
        int offset = 0;
        // Mode 0 gives 0; an open, active status not in state 2 gives -48; otherwise mode 2 gives
        // 0 and other modes -43.
        if (status.mode != 0) {
            if (LayoutUtil.isOpen(status)) {
                boolean open = status.active;
                if (status.state == 2) {
                    open = false;
                }
                if (open) {
                    return -48;
                }
            }
            if (status.mode == 2) {
                offset = 0;
            }
            else {
                offset = -43;
            }
        }
        return offset;
    }

    public static void setChoice(int slot, int value, Selector selector) {
        // Text is replaced only when the value changes, using script 3 + value.
        if (selector.values[slot] != value) {
            final Script script = (Script)LayoutUtil.scriptAt(3 + value, LayoutUtil.lookup(147474));
            selector.values[slot] = value;
            LayoutUtil.setText(script, selector.labels[slot]);
        }
    }

    public static void clearSlot(Slot slot) {
        LayoutUtil.release(slot.resource);
        final Slot child = slot.child;
        // A child in state 0 is cleared recursively, so a chain of such children must end in one
        // with a nonzero state.
        if (child.state != 0) {
            LayoutUtil.resetSlot(child);
        }
        else {
            clearSlot(child);
        }
        slot.busy = false;
        final Screen[] screens = slot.group.screens;
        // The loop bound limits closing to the first screen.
        for (int i = 0; i < 1; ++i) {
            closeScreen(screens[i]);
        }
        slot.dirty = true;
        slot.timer = 0;
    }

    public static void setFocus(boolean focused, boolean announce, boolean value, Node node) {
        if (node.interactive) {
            // Event -127 fires only when focus changes, carrying 1 or 0; non-interactive nodes are
            // ignored.
            if (focused != node.focused) {
                node.focused = focused;
                int n;
                if (focused) {
                    n = 1;
                }
                else {
                    n = 0;
                }
                sendEvent(node, -127, n, node);
            }
            // Event -124 fires on every focused call with announce set, even if focus was
            // unchanged.
            if (focused && announce) {
                int n;
                if (value) {
                    n = 1;
                }
                else {
                    n = 0;
                }
                sendEvent(node, -124, n, node);
            }
        }
    }

    public static void activateFrame(int selected, TabInfo info, TabPanel panel) {
        final int count = info.count;
        // Frames with visible tabs among the first count are deactivated before the selected frame
        // is activated, so it ends active.
        for (int i = 0; i < count; ++i) {
            final Frame frame = panel.frames[i];
            if (frame.tab.visible) {
                setActive(false, frame);
            }
        }
        setActive(true, panel.frames[selected]);
    }

    public static void showCurrentRow(Table table) {
        LayoutUtil.show(table.rows[activeGame.current], table.view);
    }

    public static int currentRouteLength(Cell cell) {
        final Grid cellGrid = gridOf(cell);
        return routeLength(cell.entries[cell.current].target, cellGrid);
    }

    // stats[1] counts results, stats[2] is the current streak and stats[3] the longest one.
    private static void recordResult(boolean counted, boolean success, GameStats metrics) {
        final int[] stats = metrics.stats;
        // A success extends the current streak and raises the longest when exceeded; a failure
        // resets the streak, and counting is independent of both.
        if (success) {
            stats[2]++;
            if (stats[2] > stats[3]) {
                stats[3] = stats[2];
            }
            if (stats[2] > stats[3]) {
                stats[3] = stats[2];
            }
        }
        else {
            stats[2] = 0;
        }
        if (counted) {
            stats[1]++;
        }
    }

    public static boolean isAt(int column, int row, Font font) {
        // Only inputContext's cell coordinates are compared with the column and row.
        final int[] coords = LayoutUtil.coordsOf(inputContext.cell);
        return coords[0] == column && coords[1] == row;
    }

    public static int levelCode() {
        final Cell cell = GameCore.activeGame;
        final int depth = cell.level;
        final int n = depth + 1;
        // Gives 213018 + n + n * 8192 with n = level + 1; level 0 gives 221211.
        return n + (213018 + (n << 13));
    }


    /*
     * Collects static helpers for a MIDlet game: placing items, lines and tiles through LayoutUtil,
     * 16-bit zero-terminated text in Script objects, big-endian int and two-byte character
     * serialization, session and cell resets, and small numeric helpers such as colour shifts and a
     * rounded score. Most helpers reach shared state through the static fields, chiefly cache (current
     * session, canvas, core) and appContext (root item, command bar, lazily created pool and text cache).
     * Methods that touch shared entries run between lockThread and LayoutUtil.unlock. Items form
     * parent chains and singly linked child lists, which the tree helpers walk upward or forward.
     */
    public static short maxItems;
    public Viewport view;
    public static int baseLength;
    // Eight palette entries in RGB565: black, white, then blue, pink, yellow, brown, green and
    // orange.
    public static final int[] paletteColors = {0x0000, 0xFFFF, 0x001F, 0xF81F, 0xFFE0, 0x8A22, 0x07E0, 0xFD20};
    public static final int[] arrayTwos = new int[0];

    /**
     * Returns a glyph's spacing from style.glyphData, which holds eight shorts per glyph: slot 2
     * when both allowDollar and allowCents are set, otherwise slot 6, plus slot 4 unless
     * allowCommas is set. The character is normalized before lookup, and a lookup result of 0xffff
     * yields 0. For example, index 3 gives base 24, so slots 26, 30 and 28 are read.
     */
    public static int glyphSpacing(
        Style style,
        short ch,
        boolean allowCommas,
        boolean allowDollar,
        boolean allowCents,
        Metrics metrics) {
        short[] patterns = style.glyphData;
        int idx;
        int spacing;
        int index = searchTable(normalizeChar(ch, allowDollar, metrics), metrics);
        if (index == 0xffff) {
            spacing = 0;
        }
        else {
            idx = index << 3;

            if (allowDollar && allowCents) {
                spacing = patterns[idx + 2];
            }
            else {
                spacing = patterns[idx + 6];
            }

            if (!allowCommas) {
                spacing += patterns[idx + 4];
            }
        }
        return spacing;
    }

    /**
     * Clears the board's subtree first, sizes the tile to the looked-up item's width and height
     * before placing the item in it, attaches the tile to the board, and only then calls
     * copyState.
     */
    public static void setupScreen(Board board) {
        releaseNode(board);
        Item item = getList(LayoutUtil.lookup(188439), 66);
        setPosition(item.width, item.height, board.tile);
        LayoutUtil.placeInTile(board.tile, item);
        LayoutUtil.addChild(board, board.tile);
        copyState(board);
    }

    /**
     * Same size-then-place order as setupScreen, for an item fetched by cell index from the task.
     */
    public static void applyCellState(Task task, int cell, Tile tile) {
        Item item = (Item)LayoutUtil.getItem(cell, task);
        setPosition(item.width, item.height, tile);
        LayoutUtil.placeInTile(tile, item);
    }

    public static boolean matchesTurn(Session session, Cell cell) {
        if (LayoutUtil.ownerOf(cell.owner) == session.turn) {
            return true;
        }

        return false;
    }

    /**
     * Ignores its argument and reads the metrics of the page selected by pageIndex on the active
     * session's screen.
     */
    public static GameStats activeSlotState(GameStats metrics) {
        Screen screen = getActiveState().screen;
        return screen.pages[screen.pageIndex].metrics;
    }

    /**
     * A startTime of -1 means unset, so only the first call records the time. Event 5 is posted
     * only while the app is not suspended, failed, loading or exiting.
     */
    public static void startTimerIfIdle(trivialpursuitume app) {
        long currentTime = System.currentTimeMillis();

        if (app.startTime == -1) {
            app.startTime = currentTime;
        }

        if (!app.suspended && !app.failed && !app.loading) {
            if (!app.exiting) {
                LayoutUtil.postEvent((short) 5, (short) 0, (short) 0, (short) 0, app);
            }
        }
    }

    /**
     * Returns the first visible child whose parent lies within the container's scope; when none
     * qualifies it falls back to the first child, so the container needs at least one child.
     */
    public static Item findVisibleChild(Container container) {
        Item[] childs = container.children;

        for (int i = 0; i < container.childCount; i++) {
            if ((childs[i].visible)
                    && (containsNode((Item)childs[i].parent, (Item)container.scope))) {
                return childs[i];
            }
        }
        return childs[0];
    }

    /**
     * Sets mode 1, then, only if the root canvas screen's effect is inactive, enables its target,
     * selects it and enables the effect, in that order.
     */
    public static void prepareTurn(LayoutUtil lar) {
        LayoutUtil.setMode(1, lar);
        Effect effect = LayoutUtil.screenOf(getRootCanvas()).cursor;

        if (!LayoutUtil.isActive(effect)) {
            LayoutUtil.setTargetEnabled(true, effect.target);
            effect.setSelected(true);
            LayoutUtil.setEffectEnabled(true, effect);
        }
    }

    public static short readFlag(TextCache flag) {
        return (short)((flag.value));
    }

    public static void applyPixels(short[] pixels, Item item) {
        setBounds(pixels[0], pixels[1], pixels[2], pixels[3], item);
    }

    public static void showPage(int page) {
        appContext.root.commandBar.showLabel(actorList[page].label);
    }

    /**
     * Copies the smaller of the new capacity and childCount into the new array; for example newlen
     * 4 with 6 children keeps children 0 to 3, and the count becomes 4.
     */
    public static void resizeChildren(int newlen, Container container) {
        Item[] a;

        container.capacity = newlen;
        a = new Item[container.capacity];
        int len = (container.capacity < container.childCount)
            ? container.capacity
            : container.childCount;
        for (int i = 0; i < len; i++) {
            a[i] = container.children[i];
        }
        container.children = a;
        container.childCount = len;
    }

    /**
     * A nonzero mode zeroes the six values and resets each of the six slots; mode 0 clears the
     * content instead.
     */
    private static void resetScreen(Screen s) {
        if (s.mode != 0) {
            for (int i = 0; i < 6; i++) {
                s.values[i] = 0;
                LayoutUtil.resetSlot(true, s.slots[i]);
            }
        }
        else {
            LayoutUtil.clearContent(s.content);
        }
    }

    /**
     * Measures from index 0 up to the zero terminator of the chars.
     */
    public static int textWidth(Script s, Viewport v) {
        int c = LayoutUtil.measure(s, 0, lengthOfZeroTerminated(s.chars), true, v);
        return c;
    }

    public static int lengthOf(Script s) {
        return (s.length - 0);
    }

    public static int remainingBytes() {
        return appContext.root.commandBar.size - baseLength;
    }

    /**
     * Turn, round, step and score go to zero, level and startLevel both take level, base takes
     * state, the six flags are cleared, and the cells and queue are emptied.
     */
    public static void initState(int state, int level, int game, Session session) {
        session.turn = 0;
        session.round = 0;
        session.level = level;
        session.step = 0;
        session.startLevel = level;
        session.score = 0;
        session.base = state;
        for (int i = 0; i < 6; ++i) {
            session.stateFlags[i] = false;
        }
        session.game = game;
        LayoutUtil.clearCells(session.cells);
        LayoutUtil.clearQueue(session.queue);
    }

    /**
     * Reads four bytes into the cursor's buffer and joins them big-endian; masking with 255 stops
     * sign extension, so bytes 01 02 03 FF give 0x010203FF.
     */
    public static int readInt(Cursor in) {
        int x;
        byte[] b = in.buffer;

        LayoutUtil.readFully(b, 0, 4, in);
        x = ((b[0] & (255)) << 24) | ((b[1] & (255)) << 16)
                | ((b[2] & (255)) << 8) | (b[3] & (255));
        return x;
    }

    /**
     * Grows chars only when index i does not fit; the new size is the next multiple of 16 above
     * i+1, e.g. i = 20 gives ((21>>4)+1)<<4 = 32. Characters are copied up to the old zero
     * terminator.
     */
    public static void ensureCapacity(int i, Script sb) {
        if (i + 1 <= LayoutUtil.capacityOf(sb)) {
            return;
        }
        else {
            short[] buf = sb.chars;
            int j;

            sb.chars = new short[((((i + 1) >> 4) + 1) << 4)];
            for (j = 0; buf[j] != 0; ++j) {
                sb.chars[j] = buf[j];
            }
        }
    }

    /**
     * Returns -48 only for a listener with nonzero state that is listening, reversed and not on
     * side 2; every other case gives 0.
     */
    public static int computeOffset(Listener listener) {
        boolean reverse;
        int off;

        if (listener.state == 0) {
            return 0;
        }

        if (!LayoutUtil.isListening(listener)) {
            return 0;
        }

        reverse = listener.reversed;
        if (listener.side == 2) {
            reverse = false;
        }
        if (reverse) {
            off = -48;
        }
        else {
            off = 0;
        }
        return off;
    }

    /**
     * set[0] is the limit, and a nonzero set[6] makes out-of-range indexes wrap instead of clamp.
     * With limit 5, index -1 becomes 4 when wrapping or 0 when clamping, and index 5 becomes 0 or
     * 4.
     */
    public static int clampIndex(int index, short[] set) {
        int limit = set[0];

        if (index < 0) {
            index = (set[6] != 0)
                ? (limit - 1)
                : 0;
        }
        else if (index >= limit) {
            index = (set[6] != 0)
                ? 0
                : (limit - 1);
        }
        return index;
    }

    /**
     * Packs bit 30 for pixels, bit 31 for absolute, width from bit 0 and flags from bit 15, so a
     * width of up to 15 bits stays clear of the flags.
     */
    public static void packFlags(boolean isPixels, boolean isAbsolute, short width, short flags, FlaggedLine container) {
        container.bits = ((isPixels)
            ? 0x40000000
            : 0x00000000)
            | ((isAbsolute)
                ? 0x80000000
                : 0x00000000)
            | (width << 0)
            | (flags << 15);
    }

    // The active display is the active session's own (type 8 reads its lock).
    public static Session getActiveDisplay() {
        return cache.session;
    }

    /**
     * Shifts later values down one place over index i and shortens length; indexes outside 0 to
     * length-1 are ignored.
     */
    public static void removeAt(int i, Script sb) {
        if ((i < 0) || (i >= sb.length)) {
            return; // out of bounds
        }
        if (sb.length > 0) {
            sb.length--;
        }

        while (i < sb.length) {
            sb.values[i] = sb.values[i + 1];
            i++;
        }
    }

    public static void layoutItem(Item item, boolean vert, Line line) {
        short[] span = new short[2];
        LayoutUtil.computeSpan(span, item, vert, line);
        line.setSpan(span[0], span[1]);
    }

    public static void setFlagDirty(boolean b) {
        setDirty(b, cache.core);
    }

    /**
     * Maps line feed, carriage return, 0x1f, 0x1d and 255 to 0; the non-breaking space 0xA0 and
     * 0x1e to a plain space; the soft hyphen 0xAD to '-' when hyphenate is set, else 0. Other
     * characters pass through.
     */
    public static short normalizeChar(short ch, boolean hyphenate, Metrics metrics) {
        if ((ch == 10) || (ch == 13) || (ch == 0x1f) || (ch == 0x1d)
                || (ch == 255)) {
            ch = (short)0x0000;
        }
        else if ((ch == 0x00a0) || (ch == 0x001e)) {
            ch = (short)0x0020;
        }
        else if (ch == 0x00ad) {
            ch = hyphenate
                ? (short)0x002d
                : 0;
        }
        return ch;
    }

    /**
     * The frame is stored even when null; formatting is applied only for a non-null frame on an
     * entity that is neither hidden nor disposed.
     */
    public static void setFormatLink(Frame frame, RenderableEntity entity) {
        entity.frame = frame;
        if (entity.frame != null) {
            if ((!entity.hidden) && (!entity.disposed)) {
                applyFormat(entity.frame.offset, entity.frame.length, entity);
            }
        }
    }

    /**
     * Reads the last move of the active game's move list and appends it for the tree's node, so
     * that list must be nonempty.
     */
    public static void appendLast(Tree tree) {
        Cell cell = activeGame;
        Script ops = LayoutUtil.movesOf(cell);
        short op = shortAt(lengthOf(ops) - 1, ops);

        LayoutUtil.appendMove(tree.node, op, cell, tree);
    }

    /**
     * Divides 2y by 2950, adding half the divisor to round. With asphalt 0 and maintenance 20, y
     * is 740: isExpense true gives (1480+1475)/2950 = 1, while false gives 1480/2950 = 0.
     */
    public static int computeScore(short asphalt, short maintenance, boolean isExpense) {
        int y = (-10 * asphalt) + (37 * maintenance);
        int x = 0;
        /* Half the divisor is added only when the sign of y matches isExpense. */
        if (isExpense == (y >= 0)) {
            x = ((isExpense)
                ? 1475
                : (-1475));
        }
        return ((2 * y) + x) / 2950;
    }

    /**
     * Fills the eight entries from paletteColors in order, then attaches the new container line to
     * the record.
     */
    public static void initPalette(Record record) {
        record.entries = new short[8];
        record.container = new Line();

        for (int i = 0; i < 8; i++) {
            LayoutUtil.setEntry(i, (short)paletteColors[i], record);
        }
        LayoutUtil.addChild((Line)record, (Item)record.container);
    }

    /**
     * A slot size of -1 is the unset marker written by resetSlots and yields a looked-up array;
     * any other size gives a new Script of that size, capped at 99.
     */
    public static Script createSlotList(int table, GameStats metrics) {
        Script key;
        if (metrics.slotSizes[table] == -1) {
            key = getArray(LayoutUtil.lookup(122895), 48);
        }
        else {
            int len = Math.min(99, metrics.slotSizes[table]);

            key = new Script(len, 2);
        }
        return key;
    }

    /**
     * Calls setPair for indexes 0 to 3 with size 3, passing 1 only for index 0.
     */
    public static void resetAllStates(Session session) {
        final int PAIR_SIZE = 3;
        setPair(0, 1, PAIR_SIZE, session);
        for (int i = 1; i < 4; i++) {
            setPair(i, 0, PAIR_SIZE, session);
        }
    }

    /**
     * Created on first call and reused afterwards.
     */
    public static Pool getCache() {
        if (appContext.pool == null) {
            appContext.pool = new Pool();
        }
        return appContext.pool;
    }

    /**
     * A missing entry or entry data returns false without locking; otherwise status 400 is checked
     * under the lock, and unlock runs before returning.
     */
    public static boolean hasActiveGroup(Options options) {
        Entry action = options.entry;
        boolean retval;

        if ((action == null) || (action.data == null)) {
            return false;
        }
        lockThread();
        if ((action != null) && (LayoutUtil.statusOf(action) == 400)) {
            retval = true;
        }
        else {
            retval = false;
        }
        LayoutUtil.unlock();
        return retval;
    }

    /**
     * Values are kept three per index; this writes slot 1 of group i, e.g. i = 2 writes values[7],
     * while getValueAt reads slot 0.
     */
    private static void setValueAt(Script sa, int i, int val) {
        sa.values[(i * 3) + 1] = val;
    }

    /**
     * Mirrors readInt: 0x0A0B0C0D goes out as bytes 0A 0B 0C 0D through the writer's scratch
     * buffer.
     */
    public static void writeInt(int x, ByteWriter out) {
        byte buf[] = out.scratch;

        buf[0] = ((byte)((x >> 24) & 0xff));
        buf[1] = ((byte)((x >> 16) & 0xff));
        buf[2] = ((byte)((x >> 8) & 0xff));
        buf[3] = ((byte)((x) & 0xff));
        writeBytes(buf, 4, out);
    }

    private static void resetCounters(Cell cell) {
        cell.counter = 0;
        cell.limit = 6;
        cell.flag = false;
        cell.score = 0;
    }

    /**
     * Scans from c to the zero terminator and returns the first match, or -1 when c starts at or
     * past the terminator.
     */
    public static int indexOfValue(short key, int c, Script tokens) {
        int len = lengthOfZeroTerminated(tokens.chars);
        while (c < len) {
            if (tokens.chars[c] == key) {
                return c;
            }
            c++;
        }
        return -1;
    }

    /**
     * The b passed in is replaced by a new Script on b's char array, into which a's chars are
     * copied.
     */
    public static Script cloneInto(Script a, Script b) {
        short[] buf = a.chars;
        b = new Script(b.chars, 2);
        LayoutUtil.copyChars(buf, b);
        return b;
    }

    /**
     * Converts each char to a short and appends a 0 terminator, so "ab" becomes {97, 98, 0}; the
     * zero-terminated helpers here rely on it.
     */
    public static Script toShortString(String s) {
        int i, len;
        short[] buf;

        char[] chars = s.toCharArray();
        buf = new short[chars.length + 1];
        for (i = 0; i < chars.length; i++) {
            buf[i] = (short)chars[i];
        }
        len = buf.length;
        buf[len - 1] = 0x0000;
        return new Script(buf, 2);
    }

    private static int getValueAt(Script sa, int i) {
        return sa.values[(i * 3) + 0];
    }

    /**
     * Toggled commands get type 1 and others type 2 before being added to the command bar.
     */
    public static void setCommandState(Command command) {
        if (command.toggled) {
            command.type = 1;
        }
        else {
            command.type = 2;
        }
        appContext.root.commandBar.addCommand(command);
    }

    public static Screen getCurrentRegion() {
        return regionOf(cache.session);
    }

    private static Screen regionOf(Session session) {
        Screen parent = session.screen;
        return parent.pages[parent.pageIndex].region;
    }

    /**
     * Climbs parent links to the topmost item and is true only when that is appContext.root; an item
     * without a parent is its own top.
     */
    public static boolean isRoot(Item container) {
        Item root = container;

        while ((container = container.parent) != null) {
            root = container;
        }
        return ((root == appContext.root))
            ? true
            : false;
    }

    /**
     * Writes each char as two bytes, high first, starting at i, and returns the next free index:
     * "A" at 0 writes 00 41 and returns 2. buf needs twice the string length from i.
     */
    public static int writeString(String s, byte[] buf, int i) {
        int len = s.length();
        for (int j = 0; j < len; j++) {
            char c = s.charAt(j);
            buf[i++] = ((byte)(c >>> 8));
            buf[i++] = ((byte)(c & 255));
        }
        return i;
    }

    /**
     * Returns the first of the three parts with a visible item, or 5 when none is visible.
     */
    private static int findActiveIndex(Effect effect) {
        for (int i = 0; i < 3; i++) {
            if ((effect.parts[i].item.visible)) {
                return i;
            }
        }
        return 5;
    }

    /**
     * A rank above cursorDistance or below visibleRadius is rejected without drawing; otherwise
     * drawCell decides.
     */
    public static boolean checkRange(short sc, int minimumRank, int maximumRank, int visibleRadius, int cursorDistance, Grid grid, DrawContext gc, SpriteTable sp) {
        int rank = rankOf(sc, grid);

        if ((rank > cursorDistance) || (rank < visibleRadius)) {
            return false;
        }
        else {
            return drawCell(sc, minimumRank, maximumRank, grid, gc, sp);
        }
    }

    /**
     * True only when more than one entry is unresolved.
     */
    public static boolean countUnmatched(Cell cell) {
        int usedcount = 0;
        int i;

        for (i = 0; i < cell.entryCount; i++) {
            if (!isResolved(cell.entries[i])) {
                usedcount++;
            }
        }
        return (usedcount > 1)
            ? true
            : false;
    }

    /**
     * Writes score, a 1 or 0 byte for finished, the cells and the screen in that order, so reading
     * must follow the same order; setState runs last.
     */
    public static void writeState(Buffer out, Session session) {
        LayoutUtil.writeNumber(session.score, out);
        if ((session.finished)) {
            LayoutUtil.writeByte((byte) 1, out);
        }
        else {
            LayoutUtil.writeByte((byte) 0, out);
        }
        writeCell(out, session.cells);
        writeScreen(out, session.screen);
        setState(true, out);
    }

    /************************************************************************
     * A request has been made to quit the application. Do any necessary
     * cleanup, notify the application management system, and terminate.
     ************************************************************************/
    public static void quitGame(trivialpursuitume me) {
        // Setting exiting first also stops startTimerIfIdle from posting events. A failing
        // platformRequest is swallowed so notifyDestroyed is still reached.
        me.exiting = true;
        defaultFont.release();
        LayoutUtil.releaseCache(getTextCache());
        System.gc();
        if (me.openUrlOnExit) {
            try {
                me.platformRequest(me.exitUrl);
            }
            catch (Exception e) {
            }
            ;
        }
        me.notifyDestroyed();
    }

    public static void dispatchEvent(Item item, int x, int y, Item owner) {
        /* Walk up the parents until one of them takes the event. */
        do {
            // Each owner is offered capturePointer before handlePointer; the walk stops at the
            // first true or after the topmost item.
            if (owner.capturePointer(item, x, y)) {
                return;
            }
            if (owner.handlePointer(item, x, y)) {
                return;
            }
        } while ((owner = owner.parent) != null);
    }

    public static RootCanvas getRootCanvas() {
        return cache.canvas;
    }

    /**
     * Returns null for a null name or an image that did not load, so callers test the result for
     * null.
     */
    public static ImageFrame loadResource(String name) {
        ImageFrame pic = null;
        if (name != null) {
            pic = new ImageFrame(toShortString(name), 1);
            if (pic.image == null) {
                pic = null;
            }
        }
        return pic;
    }

    /**
     * Copies at position and advances it; count and mark move only when the write passes the old
     * count, so rewriting earlier bytes keeps the length.
     */
    public static int writeBytes(byte[] buf, int length, ByteWriter out) {
        System.arraycopy(buf, 0, out.data, out.position, length);
        out.position += length;
        if (out.position > out.count) {
            out.count = out.position;
            out.mark = out.position;
        }
        return length;
    }

    /**
     * moveCursor packs level into the upper 16 bits and the index into the lower 16: 0x00030007
     * gives level 3 and index 7.
     */
    public static void updateCursor(Pointer pointer) {
        int t = LayoutUtil.moveCursor(level, cursorIndex, pointer);
        level = (short)(t >> 16);
        cursorIndex = (short)(t & 0xffff);
    }

    /**
     * Any type other than 0 or 1 takes the third red and green delta pair.
     */
    public static int adjustRgb(int rgb, int adjust, int type) {
        int rgb_dr, rgb_dg;

        if (type == 0) {
            rgb_dr = -39;
            rgb_dg = -8;
        }
        else if (type == 1) {
            rgb_dr = -19;
            rgb_dg = -45;
        }
        else {
            rgb_dr = -28;
            rgb_dg = -20;
        }
        return LayoutUtil.shiftColor(rgb, adjust, rgb_dr, rgb_dg);
    }

    public static byte[] readAllBytes(Task task) {
        return LayoutUtil.readBytes(LayoutUtil.sizeOf(task), task);
    }

    public static TextCache getTextCache() {
        if (appContext.textCache == null) {
            appContext.textCache = new TextCache();
        }
        return appContext.textCache;
    }

    /************************************************************************
     * Removes a particular entry from the entry list.
     ************************************************************************/
    public static void removeEntry(Entry entry, EntryList entryList) {
        lockThread();
        for (int i = 0; i < maxEntries; i++) {
            if (entryList.entries[i] == entry) {
                entryList.entries[i] = null;
                break;
            }
        }
        LayoutUtil.unlock();
    }

    /**
     * Zeroes the lengths of the first count scripts and keeps their arrays.
     */
    private static void clearAll(Script[] sets, int count) {
        int i;
        for (i = 0; i < count; i++) {
            sets[i].length = 0;
        }
    }

    private static void shiftRow(int j, Tile y) {
        // The offset is shifted right by 4, so offset 48 scrolls by 3.
        LayoutUtil.scrollTile((y.offset >> 4), j, y);
    }

    /**
     * Zeroes the four state values, then sets states 2 and 3 and all 25 slot sizes to -1, the
     * unset marker createSlotList checks.
     */
    public static void resetSlots(GameStats metrics) {
        int[] g = metrics.state;
        for (int i = 0; i < 4; i++) {
            g[i] = 0;
        }
        for (int i = 0; i < 25; i++) {
            metrics.slotSizes[i] = -1;
        }
        g[2] = -1;
        g[3] = -1;
    }

    /**
     * Moves item just before after; nothing happens when head equals tail or item is after. When
     * after has no predecessor, item becomes the new head.
     */
    public static void linkBefore(Item item, Item after, Line box) {
        if (box.tail == box.head) {
            return;
        }

        if (item == after) {
            return;
        }

        LayoutUtil.unlink((Item)item, (Line)box);
        Item pred = LayoutUtil.predecessorOf((Item)after, (Line)box);
        item.next = after;
        if (pred != null) {
            pred.next = item;
        }
        else {
            box.head = item;
        }
    }

    /**
     * Adds y up the parent chain, subtracting each parent's scrollY: y 10 in a top-level parent at
     * 30 scrolled by 5 gives 35.
     */
    public static short absoluteY(Item item) {
        Line parent = item.parent;

        if (parent == null) {
            return item.y;
        }
        return ((short)((item.y + (absoluteY(parent))) - parent.scrollY));
    }

    public static int nextToken(int[] gs) {
        setBitFlag(false, gs);
        gs[12]--;
        return getIndexed(gs);
    }

    /**
     * Unlinks the head; when it is also the tail the pane becomes empty, and size drops only when
     * a node was removed.
     */
    private static void detachFirst(Pane pane) {
        PaletteData top = pane.head;

        if (top != null) {
            if (top == pane.tail) {
                pane.head = null;
                pane.tail = null;
            }
            else {
                pane.head = top.next;
                top.next = null;
            }
            pane.size--;
        }
    }

    public static short shortAt(int i, Script sb) {
        return ((short)sb.values[i + 0]);
    }

    public static void drawPattern(Script pattern, Sound sound) {
        Record record = sound.record;
        LayoutUtil.setEntry(1, (short) 16, record);
        applyVolume(false, sound);
        LayoutUtil.setText(pattern, record);
        LayoutUtil.refresh(sound);
    }

    /**
     * Flips bit 31 only when it differs from bit, leaving the other bits untouched.
     */
    private static void setSignBit(boolean bit, FlaggedLine d) {
        if (bit != (((d.bits & 0x80000000) != 0))) {
            d.bits ^= 0x80000000;
        }
    }

    public static void collapse(Tile box) {
        if (box.kind == 1) {
            return;
        }
        moveAll((Line)box, (Line)null);
    }

    public static Session getActiveState() {
        return cache.session;
    }

    public static short[] makeShortArray(short a, short b, short c, short d) {
        short[] array = new short[4];

        array[0] = a;
        array[1] = b;
        array[2] = c;
        array[3] = d;

        return array;
    }

    /**
     * Returns the next index so calls can fill consecutive slots.
     */
    public static int setConstant(int i, int[] gs) {
        gs[i] = 106509;
        return i + 1;
    }

    public static Script[] createPads(int n) {
        Script[] sets = new Script[n];
        for (int i = 0; i < n; i++) {
            sets[i] = new Script(8, 5, 4);
        }
        return sets;
    }

    public static void buildShade(ShadeFilter f) {
        releaseNode(f);
        Tile box = f.tile;
        Line p = getList(LayoutUtil.lookup(172053), 71);
        LayoutUtil.setLineEnabled(true, p);
        LayoutUtil.addChild((Line)box, (Item)p);
        setPosition((short) 0x001d, (short) 0x015e, box);
        LayoutUtil.addChild((Line)f, (Item)box);
        LayoutUtil.setTileEnabled(false, box);
    }

    public static int adjustRgbAlt(int rgb, int adjustAmount, int type) {
        int rgb_dr = 0, rgb_dg = 0;

        if (type == 0) {
            rgb_dr = -8;
            rgb_dg = 15;
        }
        else if (type == 1) {
            rgb_dr = 12;
            rgb_dg = -22;
        }

        return LayoutUtil.shiftColor(rgb, adjustAmount, rgb_dr, rgb_dg);
    }

    /**
     * Counts the four masks sharing a bit with flag: masks 1, 2, 3, 0 with flag 1 give 2.
     */
    public static int countFlags(int flag, Session session) {
        final int MASK_COUNT = 4;

        byte count = 0;
        for (int i = 0; i < MASK_COUNT; i++) {
            if ((session.masks[i] & flag) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Visible children paint in list order, so later items draw over earlier ones.
     */
    public static void paintChildren(DrawContext g, Line container) {
        for (Item section = container.head; section != null; section = section.next) {
            if (section.visible) {
                section.paint(g);
            }
        }
    }

    public static void setBounds(short x, short y, short w, short h, Item child) {
        // The item is invalidated with its old bounds and again with its new ones.
        LayoutUtil.invalidate(child);
        child.x = x;
        child.y = y;
        child.width = w;
        child.height = h;
        child.updateBounds();
        LayoutUtil.invalidate(child);
    }

    /**
     * Always detaches at least one node, then stops when the pane is empty or its first entry has
     * id numLimit, which is kept.
     */
    private static void releaseUntil(int numLimit, Pane s) {
        do {
            detachFirst(s);
        } while (firstEntry(s) != null && firstEntry(s).id != numLimit);
    }

    /**
     * Runs childCount times, each time releasing whatever child sits at index 0, then clears the
     * item's own owner binding.
     */
    public static void releaseNode(Item item) {
        if (item instanceof Line) {
            Line p = (Line) item;
            int i, after = LayoutUtil.childCount(p);
            for (i = after - 1; i >= 0; --i) {
                releaseNode(getNodeAt(0, (Line)p));
            }
        }
        LayoutUtil.bindOwner(null, item);
    }

    public GameCore(int ut, int _scr) {
        mode = (byte)ut;
    }

    private static short computeEndY(Container child) {
        Item first = leadingChild(child);
        short w;

        // Leading child's height plus its absolute y, minus the absolute y of the first visible
        // child.
        w = absoluteY(first);
        return ((short)(first.height + w - (absoluteY(findVisibleChild(child)))));
    }

    private static void ensureLength(Script vec, int i) {
        int x = LayoutUtil.capacityOf(vec);
        // Ensures room for three values per index.
        x = Math.max((i + 1) * 3, x);
        LayoutUtil.ensureSize(x, vec);
    }

    public static void setPrimary(int cNum, int primary, Variant par) {
        // The byte cast keeps the low 8 bits sign-extended, so 200 becomes -56.
        LayoutUtil.cellAt(par.table, cNum).primary = (short) ((byte) primary);
    }

    public static void setSize(short w, short h, Sprite sprite) {
        LayoutUtil.setSpriteBounds(sprite.x, sprite.y, w, h, sprite);
    }

    public static byte distanceTo(Cell cell, Session session) {
        // Position relative to the session base, narrowed to a byte.
        return (byte)(cell.position - session.base);
    }

    public static boolean setInput(int[] data) {
        inputContext = new CanvasDrawContext(data);
        if (inputContext != null) {
            return true;
        }
        else {
            return false;
        }
    }

    public static int activate(LayoutUtil entry) {
        // Action 4 switches the entry on; code 1 also marks the menu as handled.
        LayoutUtil.setState(1, entry);
        return 1;
    }

    public static GameConfig activeConfig() {
        return session.config;
    }

    public static GameConfig currentConfig() {
        return cache.session.config;
    }

    public static Participant activeParticipant() {
        return session.participants[session.turn];
    }

    public static Participant localParticipant() {
        // The local player always sits at index 0.
        return session.participants[0];
    }

    public static int activeSlot(Cell game) {
        return game.slotChoice;
    }

    public static void setSlotChoice(int choice, Cell game) {
        game.slotChoice = choice;
    }

    public static Slot currentSlot() {
        return activeGame.slots[activeGame.current];
    }

    public static void applyHeader(int id, Header header) {
        header.id = id;
    }

    public static void applyVolume(boolean mute, Sound sound) {
        if (mute) {
            sound.volume = 0;
        }
        applyVolume(sound);
    }

    public static void arrange(Widget widget, Element parent) {
        // Stacks the widget right below the child attached before it.
        Item previous = LayoutUtil.predecessorOf((Item) widget, (Line) parent);
        short y = 0;
        if (previous != null) {
            y = (short) (previous.y + previous.height);
        }
        setPosition(widget.x, y, widget);
    }

    public static Settings audioSettings() {
        if (appContext.settings == null) {
            appContext.settings = new Settings();
        }
        return appContext.settings;
    }

    public static void beginAudio() {
        lockThread();
    }

    // Waits until no other thread holds the shared lock, then takes it; unlockThread releases it.
    public static void lockThread() {
        synchronized (threadLock) {
            while (lockHeld) {
                try {
                    threadLock.wait();
                } catch (InterruptedException e) {
                }
            }
            lockHeld = true;
        }
    }

    public static void unlockThread() {
        synchronized (threadLock) {
            lockHeld = false;
            threadLock.notifyAll();
        }
    }

    public static short bottomOf(Item item) {
        return (short) (item.y + item.height);
    }

    // Bit i is set when place i of the current slot is used.
    public static int buildSlotState(Cell game) {
        return usedMask(game.slots[game.current]);
    }

    public static int usedMask(Slot slot) {
        int mask = 0;
        for (int i = 0; i < 6; i++) {
            if (slot.used[i]) {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    public static void setSlotState(Slot slot, Renderer renderer) {
        renderer.slotState = usedMask(slot);
        LayoutUtil.invalidate(renderer);
    }

    public static boolean canUnload(Resource resource) {
        return !resource.resident;
    }

    public static int categoryOf(Attempt attempt) {
        return attempt.slot;
    }

    public static int cellType(short cell, Board board) {
        return board.types[cell];
    }

    public static int cellColor(short cell, Board board) {
        return board.colors[cell];
    }

    public static int columnOf(short cell, Board board) {
        return cell % board.columns;
    }

    // Packs the screen position of a cell, x in the high and y in the low 16 bits.
    public static int cellPosition(int row, int column, int type) {
        int x = originX + column * CELL_SIZE;
        int y = originY + row * CELL_SIZE;
        return x << 16 | y & 0xffff;
    }

    public static boolean isSpecialType(int type) {
        return type == 3;
    }

    public static int slotStateOf(short key, Grid grid) {
        return cellType(key, grid);
    }

    public static int rankOf(short cell, Grid grid) {
        if (grid.shape == 3) {
            return ringOf(cell);
        }
        return Toolkit.rowOf(cell, grid);
    }

    // Round board: 0 is the centre, 1 to 30 are spoke cells block * 5 + ring, 31 on the outer ring.
    public static int ringOf(short cell) {
        if (cell == 0) {
            return 0;
        }
        if (cell >= 31) {
            return 6;
        }
        return (cell - 1) % 5 + 1;
    }

    public static int neighbourCount(short cell, Board board) {
        if (board.shape != 3) {
            // The grid positions right, left, up and down that are on the board.
            int count = 0;
            for (int d = 0; d < 4; d++) {
                if (Toolkit.cellAt(Toolkit.neighbourPosition(cell, d, board), board) != -1) {
                    count++;
                }
            }
            return count;
        }
        if (cell == 0) {
            return 6;
        }
        // Junctions of a spoke with the outer ring lead three ways, other cells two.
        if (Toolkit.kindOf(cell) == 1) {
            return 3;
        }
        return 2;
    }

    public static boolean isDone(Slot slot) {
        for (int i = 0; i < 6; i++) {
            if (!slot.used[i]) {
                return false;
            }
        }
        return true;
    }

    public static int usedCount(Cell game, Slot slot) {
        int count = 0;
        for (int i = 0; i < 6; i++) {
            if (slot.used[i]) {
                count++;
            }
        }
        return count;
    }

    public static boolean isFinishedCell(Cell game) {
        return isDone(game.slots[game.current]);
    }

    // Over once the current slot holds every place, stands on the grid target and has answered
    // its question (the open list's state 9) right.
    public static boolean checkFinished(Cell game) {
        Slot slot = game.slots[game.current];
        return isDone(slot) && slot.key == LayoutUtil.getTarget(game.grid) && game.menu.items[9].matched;
    }

    public static boolean isFinished(Cell game) {
        return game.over || game.ended;
    }

    public static boolean isFinished(Participant participant) {
        for (int i = 0; i < 6; i++) {
            if (!participant.usedSlots[i]) {
                return false;
            }
        }
        return true;
    }

    // The cell's game is the event that GameEngine plays: its flag is the event's, set once the
    // final round has closed (GameEngine.isFlagSet).
    public static boolean isFlagSet(Cell cell) {
        return GameEngine.isFlagSet(GameEngine.activeGame);
    }

    public static void updateWithFlag(Cell cell) {
        if (isFlagSet(cell)) {
            resetCounters(cell);
        }
    }

    public static int countAt(short key, Cell game) {
        int count = 0;
        for (int i = 0; i < game.slotCount; i++) {
            if (game.slots[i].key == key) {
                count++;
            }
        }
        return count;
    }

    public static boolean matchesTurn(Cell game, int turn, Slot slot) {
        return slot == game.slots[game.current] && slot.turn == turn;
    }

    public static void setRollOutcome(boolean hit, Cell game) {
        game.hit = hit;
    }

    public static Grid gridOf(Cell cell) {
        return cell.grid;
    }

    public static Grid getPayload(Cell cell) {
        return cell.grid;
    }

    public static void clearPath(Cell cell) {
        clearAll(cell.paths, cell.pathCount);
        cell.pathCount = 0;
        cell.pathChoice = -1;
    }

    public static boolean isRunning() {
        return running;
    }

    public static void setSound(boolean on) {
        soundOn = on;
        muted = !on;
        // applyVolume scales every sound by the master volume; 256 is full.
        audioSettings().masterVolume = on ? 256 : 0;
    }

    public static void setVibration(boolean on) {
        vibrationOn = on;
    }

    public static int wrapIndex(int value, int min, int max) {
        int span = max - min + 1;
        int offset = (value - min) % span;
        if (offset < 0) {
            offset += span;
        }
        return min + offset;
    }

    public static long gcd(long a, long b) {
        while (b != 0) {
            long r = a % b;
            a = b;
            b = r;
        }
        return a < 0 ? -a : a;
    }

    public static Item getNodeAt(int index, Line line) {
        Item item = line.head;
        for (int i = 0; i < index && item != null; i++) {
            item = item.next;
        }
        return item;
    }

    public static Item getChild(int index, Line line) {
        return getNodeAt(index, line);
    }

    public static Item getChild(int index, Node node) {
        if (node.children == null || index >= node.children.length) {
            return null;
        }
        return node.children[index];
    }

    public static Item getChildList(int index, Node node) {
        return getChild(index, node);
    }

    public static Widget childAt(int index, Item parent) {
        return (Widget) getNodeAt(index, (Line) parent);
    }

    public static Item leadingChild(Container container) {
        return getNodeAt(0, container);
    }

    public static Widget firstItem(ListView list) {
        return (Widget) getNodeAt(0, list.content);
    }

    public static Widget lastItem(ListView list) {
        return (Widget) getNodeAt(list.count - 1, list.content);
    }

    public static short contentHeight(ListView list) {
        int top = 0;
        int bottom = 0;
        boolean first = true;
        for (Item item = list.content.head; item != null; item = item.next) {
            if (first || item.y < top) {
                top = item.y;
            }
            if (first || item.y + item.height > bottom) {
                bottom = item.y + item.height;
            }
            first = false;
        }
        return (short) (bottom - top);
    }

    // Packs the smallest start and largest end of the children along the axis.
    public static int getExtent(Line target, int axis) {
        int start = 0;
        int end = 0;
        boolean first = true;
        for (Item item = target.head; item != null; item = item.next) {
            int from = axis == 0 ? item.x : item.y;
            int to = from + (axis == 0 ? item.width : item.height);
            if (first || from < start) {
                start = from;
            }
            if (first || to > end) {
                end = to;
            }
            first = false;
        }
        return start << 16 | end & 0xffff;
    }

    public static void layoutChildren(Container container) {
        for (Item item = container.head; item != null; item = item.next) {
            item.updateBounds();
        }
    }

    public static void refreshItems(ListView list) {
        for (Item item = list.content.head; item != null; item = item.next) {
            LayoutUtil.invalidate(item);
        }
    }

    public static void refresh(Panel panel) {
        if (panel instanceof ListView) {
            updateScroll((ListView) panel);
        } else {
            panel.refresh();
        }
    }

    public static void moveAll(Line from, Line to) {
        Item item = from.head;
        while (item != null) {
            Item next = item.next;
            LayoutUtil.unlink(item, from);
            if (to != null) {
                LayoutUtil.addChild(to, item);
            }
            item = next;
        }
    }

    public static boolean containsNode(Item node, Item scope) {
        for (Item item = node; item != null; item = item.parent) {
            if (item == scope) {
                return true;
            }
        }
        return false;
    }

    public static boolean sameItem(Item a, Item b) {
        return a == b;
    }

    public static void setPosition(short x, short y, Sprite sprite) {
        setSpriteBounds(x, y, sprite.width, sprite.height, sprite);
    }

    // Places the item at exactly (x, y), without the sprite offsets setPosition adds.
    public static void writePoint(short x, short y, Item item) {
        item.x = x;
        item.y = y;
        LayoutUtil.invalidate(item);
    }

    public static short getY(RenderableEntity sprite) {
        return sprite.y;
    }

    public static Line lineAt(int index, Source source) {
        return source.lines[index];
    }

    public static Line elementAt(int index, Source source) {
        return lineAt(index, source);
    }

    public static short elementAt(int index, Text text) {
        return text.items[index];
    }

    public static int sizeOf(Text text) {
        return text.size;
    }

    public static Line getList(Task task, int index) {
        return (Line) task.values[index];
    }

    public static FocusTarget focusOf(Task task, int index) {
        return (FocusTarget) task.values[index];
    }

    public static int computeRandomRoll(Cell game) {
        return LayoutUtil.roll(1, 6);
    }

    public static int computeScore(Cell cell) {
        return cell.score + cell.counter;
    }

    // Distance from the key to the grid's target, the same measure cachedDistance keeps.
    public static int computeOffset(short key, Grid grid) {
        return LayoutUtil.distance(key, grid);
    }

    // Offset of a colour entry within its level group.
    public static int computeOffset(int index, int level) {
        return index * 8 + level;
    }

    // Keys carry their level group in the high byte.
    public static int getLevelGroup(short key) {
        return (key & 0xffff) >> 8;
    }

    public static int convertColor(int color, int offset, int group) {
        return adjustRgb(color, offset, group);
    }

    public static int lengthOfZeroTerminated(short[] chars) {
        int length = 0;
        while (length < chars.length && chars[length] != 0) {
            length++;
        }
        return length;
    }

    public static void clearEffect(Effect effect) {
        // Both sprites are hidden until the outcome shows one of them again.
        LayoutUtil.setFlag(false, effect.primary);
        LayoutUtil.setFlag(false, effect.secondary);
    }

    // The effect shows with its primary sprite, the pick's frame (selectOption, kind 6).
    public static void showEffect(boolean visible, Effect effect) {
        LayoutUtil.setFlag(visible, effect.primary);
        LayoutUtil.setFlag(visible, effect);
        effect.setActive(visible);
    }

    public static int selectedIndex(Effect effect) {
        return effect.index;
    }

    public static void selectOption(int selected, OptionList options, Effect effect) {
        options.selected = selected;
        LayoutUtil.setTarget(selected, effect);
        LayoutUtil.setImage(effect.frames[selected], effect.primary);
        // the round's slot of the chosen answer is the highlighted one
        for (int i = 0; i < 3; i++) {
            setHighlighted(i == selected, getActiveState().screen.slots[i]);
        }
    }

    public static Panel panelFor(MenuScreen screen) {
        // The screen's current panel is the first attached; the others carry flag 8.
        if (screen == null || screen.panels.size() == 0) {
            return null;
        }
        return (Panel) screen.panels.firstElement();
    }

    // Keeps only the first count panels of the menu screen.
    public static void resetScreen(int count, MenuScreen screen) {
        if (screen.panels.size() > count) {
            screen.panels.setSize(count);
        }
    }

    public static void closeScreen(MenuScreen screen) {
        if (screen != null) {
            resetScreen(0, screen);
            screen.open = false;
        }
    }

    public static void closeScreen(Screen screen) {
        resetScreen(screen);
        screen.visible = false;
    }

    /**
     * The menu panels: each row is a panel id, then the command code and the text id of each of
     * its entries.
     */
    public static final int[][] panelEntries = {
        {-32, -1, 0, -10, 1, -4, 2, -88, 3, -31, 4, -24, 13, -30, 14, -80, 5},
        {-31, -71, 6, -72, 7, -78, 8, -79, 9, -81, 10},
        {-24, -94, 10},
        {-30, -94, 10},
        {-33, -9, 11, -18, 12, -94, 10},
        // -100 asks here when the config has a saved game: go on with it or start anew.
        {-41, -88, 3, -18, 12, -94, 10},
        {-55, -85, 17, -81, 10},
        {-124, -90, 18, -89, 15, -22, 16, -14, 5}
    };

    /**
     * Builds the panel with this id from panelEntries once, and keeps it in UiManager's panels;
     * an id that names no panel gives null. Each entry is a Node that carries its command code as
     * its id, drawn by a Label with its text.
     */
    public static Panel createPanel(int id, GameCore core) {
        Panel panel = UiManager.findPanel(id, core);
        for (int row = 0; panel == null && row < panelEntries.length; row++) {
            int[] entries = panelEntries[row];
            if (entries[0] == id) {
                panel = new ListView();
                panel.id = id;
                panel.count = (entries.length - 1) / 2;
                panel.items = new Item[panel.count];
                for (int i = 0; i < panel.count; i++) {
                    Node node = new Node();
                    node.id = entries[1 + i * 2];
                    node.interactive = true;
                    panel.items[i] = node;
                    Label label = new Label();
                    node.owner = label;
                    Engine.setText(Engine.resource(entries[2 + i * 2]), label);
                    setBounds((short) 20, (short) (12 + i * 20), (short) 140, (short) 20, label);
                    LayoutUtil.link(panel, label);
                    panel.count = panel.items.length;
                }
                select(0, false, false, true, panel);
                UiManager.panels.put(new Integer(id), panel);
            }
        }
        return panel;
    }

    public static boolean refreshState(GameCore core) {
        Panel panel = panelFor(core.menuScreen);
        if (panel == null) {
            return false;
        }
        panel.refresh(1);
        return true;
    }

    public static void showMenu(GameCore core) {
        if (core.menuScreen != null) {
            resetScreen(0, core.menuScreen);
        }
        handleCommand(-93, core);
    }

    public static void showMenu(Menu menu) {
        prepareMenu(menu);
        menu.open = true;
    }

    public static void prepareMenu(Menu menu) {
        menu.selected = 0;
        menu.done = false;
        menu.handled = false;
    }

    public static void startGame(GameConfig config, GameCore core) {
        initState(config.state, 0, config.type, session);
        session.config = config;
        session.core = core;
        // The session's cell is the started game: runInstruction reads it as game, handleAction
        // and GameScene as activeGame. Its grid takes the new match's board and is the loader.
        Cell cell = session.cells;
        game = cell;
        activeGame = cell;
        // The started match is the pending one that -89 saves for the config.
        Match match = pendingMatch = createMatch(config, core);
        Board board = match.board;
        // The move list starts at the match's origin.
        appendStep((short) match.origin, cell.moves);
        Grid grid = cell.grid;
        grid.columns = board.columns;
        grid.rows = board.rows;
        grid.shape = board.shape;
        grid.type = (byte) board.shape;
        cell.loader = grid;
        if (grid.shape != 3) {
            // A grid board's cell types and colours are the first two blocks of the level's task.
            Task level = LayoutUtil.getTask(levelCode());
            grid.types = ((ByteBlock) level.values[0]).data;
            grid.colors = ((ByteBlock) level.values[1]).data;
        } else {
            // The round board's 73 cells (centre, five rings of six, the outer ring of 42) are blank.
            grid.types = new byte[73];
            grid.colors = new byte[73];
            // nor does it keep the graph an earlier grid board's scene read into the same grid
            grid.data = null;
        }
        LayoutUtil.allocateSlots(slotCount(3, config), cell);
        // The players' attempts are recorded on their slots' participants.
        session.participants = new Participant[cell.slotCount];
        for (int i = 0; i < cell.slotCount; i++) {
            session.participants[i] = cell.slots[i].stats;
        }
        // GameEngine's opcodes play the same game as an event, one card per slot.
        GameEngine.activeGame = new GameEvent(cell.slotCount);
        // The root canvas's scene is the root item (appContext.root) whose command bar showPage uses.
        getRootCanvas().scene = appContext.root = new GameScene();
        // The board's tree gets a base and a slot tile per slot and the panel tile.
        Tree tree = LayoutUtil.getScene(getRootCanvas()).palette;
        tree.baseTiles = new Tile[cell.slotCount];
        tree.slotTiles = new Tile[cell.slotCount];
        tree.regions = new short[cell.slotCount][];
        for (int i = 0; i < cell.slotCount; i++) {
            tree.baseTiles[i] = new Tile();
            tree.slotTiles[i] = new Tile();
        }
        tree.panelTile = new Tile();
        layoutSlots(tree);
        // Type 0 plays action set 0, type 1 action set 2.
        ActionSet set = new ActionSet();
        set.kind = config.type * 2;
        GameEngine.initNodeTable(set);
        cell.menu = new Menu();
        cell.menu.items = set.actions;
        // The menu an entry opens (type 8) is the one list a game has, its own.
        for (int i = 0; i < set.actions.length; i++) {
            if (set.actions[i] != null) {
                set.actions[i].target = cell.menu;
            }
        }
        showMenu(cell.menu);
        setVisible(true, core);
        // The game takes the core's layer: the menu screen closes and its panel shown there is
        // hidden.
        closeScreen(core.menuScreen);
        UiManager.clearLayer(core.layer);
        // No path is being chosen, no jump or timeout is left from a game before.
        paused = false;
        LayoutUtil.nextOp = 0;
        handoverTimeout = 0;
        runInstruction(0, cell.menu);
    }

    public static void stopGame(GameCore core) {
        if (core != null) {
            setVisible(false, core);
            detach(core);
        }
    }

    // The config's record holds the pending match as readMatch and the -88 command read it back.
    public static void saveConfig(GameConfig config) {
        Record record = recordFor(config);
        if (pendingMatch != null) {
            ByteWriter out = new ByteWriter();
            out.data = new byte[28];
            writeInt(pendingMatch.origin, out);
            writeInt(pendingMatch.current, out);
            writeInt(pendingMatch.phase, out);
            if (pendingMatch.kind == 1) {
                writeInt(pendingMatch.row, out);
                writeInt(pendingMatch.column, out);
                writeInt(pendingMatch.flipped ? 1 : 0, out);
                writeInt(pendingMatch.locked ? 1 : 0, out);
            }
            record.data = new byte[out.count];
            System.arraycopy(out.data, 0, record.data, 0, out.count);
        }
        storeRecord(record);
    }

    public static String recordName(GameConfig config) {
        return new StringBuffer().append("game").append(config.type).toString();
    }

    public static void finishMatch(Match match) {
        if (match != null) {
            // Phase 1 is play; 2 marks the match as finished.
            match.phase = 2;
        }
    }

    public static boolean isWaiting(Match match) {
        return match.phase == 0;
    }

    // Counts the nonzero slot kinds in the config's slots 0 to last.
    public static int slotCount(int last, GameConfig config) {
        int count = 0;
        for (int i = 0; i <= last; i++) {
            if (config.slotKinds[i] != 0) {
                count++;
            }
        }
        return count;
    }

    public static int dimension(boolean rows, Layout layout) {
        return rows ? layout.rows : layout.columns;
    }

    public static void readMatch(RecordReader reader, Match match) {
        match.origin = readInt(reader);
        match.current = readInt(reader);
        match.phase = readInt(reader);
    }

    public static void runCommand(int code, Command command) {
        if (command != null) {
            code = command.code;
        }
        handleCommand(code, cache.core);
    }

    public static void setDirty(boolean dirty, GameCore core) {
        repaintPending = dirty;
        if (dirty && core.container != null) {
            LayoutUtil.invalidate(core.container);
        }
    }

    public static void dispatchOp(LayoutUtil instruction) {
        LayoutUtil.queueOp(instruction.kind, instruction);
    }

    public static void finishInstruction(LayoutUtil instruction) {
        LayoutUtil.finish(instruction);
    }

    // Reads the branch target the instruction jumps to and returns it.
    public static int readBranch(LayoutUtil instruction) {
        instruction.branch = LayoutUtil.readOperand(instruction);
        return instruction.branch;
    }

    public static int runBranch(LayoutUtil instruction) {
        skipTo(instruction.branch);
        return 1;
    }

    public static void skipTo(int op) {
        LayoutUtil.skip(op);
    }

    public static void processPending(LayoutUtil entry) {
        if (entry.pending) {
            entry.pending = false;
            LayoutUtil.finish(entry);
        }
    }

    public static void queueEffect(int id, int rate, int offset, boolean loop, InputHandler input) {
        // Effect id names the actor slot that plays it and the channel of its effect slot; rate
        // is 16.16 fixed point.
        effectSlots[id].channel.enabled = true;
        TimedActor actor = actorList[id];
        if (actor != null) {
            actor.rate = rate;
            actor.counter.value = offset;
            actor.looping = loop;
            actor.handler = input;
            actor.enabled = true;
            // The counter runs in the view's queue and the handler waits in the app's for its end.
            appContext.mainView.queue.enqueue(actor.counter);
            LayoutUtil.queueOp(id, input);
        }
    }

    public static void postEvent(int code, int rate, int delay, boolean repeat, EventTarget target) {
        target.event = code;
        target.rate = rate;
        target.delay = delay;
        target.repeat = repeat;
        target.pending = true;
    }

    public static void startTransition(int id, int rate, int offset, boolean loop, Transition transition) {
        transition.id = id;
        transition.rate = rate;
        transition.position = offset;
        transition.looping = loop;
        transition.running = true;
    }

    public static void setActiveTab(int tab) {
        activeTab = tab;
    }

    public static void setScreenMode(int mode) {
        screenMode = mode;
    }

    public static Control controlById(int id) {
        return context.controls[id];
    }

    public static Options options() {
        return appContext.options;
    }

    public static Screen currentArea() {
        return getActiveState().screen;
    }

    public static void finishPointer(Pointer pointer) {
        LayoutUtil.setFlag(false, pointer);
    }

    public static PaletteData firstEntry(Pane pane) {
        return pane.head;
    }

    public static ResourceHandle getHandle(int id) {
        return resourceCache.handles[id];
    }

    // gs[12] is the index of the current token and gs[13] holds the flag bits.
    public static int getIndexed(int[] gs) {
        return gs[gs[12]];
    }

    public static void setBitFlag(boolean on, int[] gs) {
        if (on) {
            gs[13] |= 1;
        } else {
            gs[13] &= ~1;
        }
    }

    public static void setEnabledState(boolean enabled, boolean announce, Panel panel) {
        panel.enabled = enabled;
        if (announce) {
            panel.refresh(1);
        }
    }

    public static void setHighlighted(boolean highlighted, Slot slot) {
        slot.highlighted = highlighted;
        LayoutUtil.invalidate(slot);
    }

    public static void setPair(int index, int value, int size, Session session) {
        session.pairs[index][0] = value;
        session.pairs[index][1] = size;
    }

    public static void setPlaying(boolean playing, boolean loop, boolean rewind, Node node) {
        node.playing = playing;
        node.looping = loop;
        if (rewind) {
            node.tick = 0;
        }
    }

    public static void restoreTarget(short code, short mode, Target target) {
        target.code = code;
        target.mode = mode;
    }

    public static void releaseRef(ViewContext context) {
        context.handle = null;
    }

    public static boolean hasValidHandler(Handle handle) {
        return handle.handler != null;
    }

    public static void updateStats(boolean reset, boolean refresh, Stage stage) {
        if (reset) {
            stage.score = 0;
        }
        if (refresh) {
            LayoutUtil.invalidate(stage);
        }
    }

    public static void updateDisplay(boolean special, boolean success, Display display) {
        display.special = special;
        display.success = success;
    }

    public static boolean isBlocked(Participant participant, Attempt attempt) {
        // A participant who already holds the attempt's slot gains nothing more from it.
        return participant.usedSlots[attempt.slot];
    }

    public static Item markerOf(Display display) {
        return display.marker;
    }

    public static boolean isInRegion(int index, Screen region) {
        return region.values[index] != 0;
    }

    public static int slotValue(boolean high, GameStats metrics) {
        // low is the place with the worst hit ratio, high the one with the best.
        return pickRatioIndex(!high, metrics);
    }

    public static Style styleFor(Resources resources, int index) {
        return resources.styles[index];
    }

    public static TextRef textFor(int id) {
        return Engine.lookup(toShortString(new StringBuffer().append("ROUND").append(id).toString()));
    }

    public static void setTitle(TextRef title, Header header) {
        Engine.setText(title, header.label);
    }

    public static Text getText(String key) {
        TextRef ref = Engine.lookup(toShortString(key));
        String text = Engine.decode(ref, 0, lengthOf(ref.content));
        if (text == null) {
            text = "";
        }
        return new Text(text, 2);
    }

    public static Record recordFor(GameConfig config) {
        return UiManager.openRecord(recordName(config));
    }

    public static void applyStyle(Node node, boolean pressed, Style style) {
        node.style = style;
        node.pressed = pressed;
        LayoutUtil.invalidate(node);
    }

    public static void sendEvent(Node source, int code, int value, Node owner) {
        dispatchEvent(source, code, value, owner);
    }

    public static void copyScript(Script from, Script to) {
        if (to.values == null || to.values.length < from.length) {
            to.values = new int[from.length];
        }
        System.arraycopy(from.values, 0, to.values, 0, from.length);
        to.length = from.length;
    }

    public static void appendStep(short step, Script path) {
        if (path.values == null || path.length >= path.values.length) {
            int[] grown = new int[path.length + 8];
            if (path.values != null) {
                System.arraycopy(path.values, 0, grown, 0, path.length);
            }
            path.values = grown;
        }
        path.values[path.length] = step;
        path.length++;
    }

    public static void ensureScripts(Script[] scripts, int count) {
        for (int i = 0; i < count; i++) {
            if (scripts[i] == null) {
                scripts[i] = new Script(8, 5, 4);
            }
            scripts[i].length = 0;
        }
    }

    /**
     * Walks the grid depth first from start, as collectPaths does for a board, and stores every
     * branch that cannot be extended (up to maxDepth cells, origin first) as a route. Routes ending
     * on a cell an earlier route already ends on are dropped. Returns the number of routes.
     */
    public static int collectRoutes(Grid grid, short start, short previous, Script[] routes, int maxDepth) {
        short[] cells = new short[10];
        int[] remaining = new int[10];
        boolean[] extended = new boolean[10];
        cells[0] = previous;
        cells[1] = start;
        if (1 >= maxDepth) {
            remaining[1] = 0;
        } else {
            remaining[1] = neighbourCount(start, grid);
        }
        int count = 0;
        int depth = 1;
        while (depth > 0) {
            remaining[depth]--;
            if (remaining[depth] >= 0) {
                short next = neighbour(cells[depth], remaining[depth], grid);
                if (next != cells[depth - 1]) {
                    extended[depth] = true;
                    depth++;
                    cells[depth] = next;
                    if (depth >= maxDepth) {
                        remaining[depth] = 0;
                    } else {
                        remaining[depth] = neighbourCount(next, grid);
                    }
                    extended[depth] = false;
                }
                continue;
            }
            if (!extended[depth] && count < routes.length) {
                boolean known = false;
                for (int i = count - 1; i >= 0 && !known; i--) {
                    known = shortAt(lengthOf(routes[i]) - 1, routes[i]) == cells[depth];
                }
                if (!known) {
                    Script route = routes[count];
                    route.length = 0;
                    for (int j = 1; j <= depth; j++) {
                        appendStep(cells[j], route);
                    }
                    count++;
                }
            }
            depth--;
        }
        return count;
    }

    public static void copyPalette(Slot slot, Tile tile) {
        tile.palette = slot.palette;
    }

    // Copies the live grid's cell types and colours into the board that draws them.
    public static void copyState(Board board) {
        Grid grid = activeGame.grid;
        int count = grid.types.length;
        board.types = new byte[count];
        board.colors = new byte[count];
        System.arraycopy(grid.types, 0, board.types, 0, count);
        System.arraycopy(grid.colors, 0, board.colors, 0, count);
        board.firstColor = grid.firstColor;
        board.secondColor = grid.secondColor;
    }

    // Takes last frame's path tiles off the tree; they stay in tree.tiles for reuse.
    public static void saveFrame(Tree tree) {
        for (int i = 0; i < tree.tileCount; i++) {
            LayoutUtil.unlink((Item) tree.tiles[i], (Line) tree);
        }
    }

    public static void setFrame(javax.microedition.lcdui.Image image, short[] region, Tile tile) {
        tile.image = image;
        tile.region = region;
    }

    public static void drawImage(Sprite sprite, short x, short y, short srcX, short srcY, short width, short height, Surface surface) {
        drawClippedImage(sprite, x, y, srcX, srcY, width, height, 0, surface);
    }

    // Draws a region of the frame's image at (x, y) relative to the context origin.
    public static void drawSprite(Frame frame, short x, short y, short srcX, short srcY, short width, short height, int flags, DrawContext context) {
        context.graphics.drawRegion(frame.image, srcX, srcY, width, height, (flags & 0x70000) >>> 16,
                x + context.originX, y + context.originY, 20);
    }

    public static Line lineOf(Layout layout, int index) {
        return (Line) layout.elements[index];
    }

    public static Line lineOf(Task task, int index) {
        return (Line) task.values[index];
    }

    public static void setSound(Script text, Sound sound) {
        LayoutUtil.setText(text, sound.record);
        applyVolume(sound);
    }

    // Glyph codes 0 draw nothing: line breaks and other control characters, and a trailing space.
    public static short mapChar(short ch, boolean last, BitmapFont font) {
        if (ch < 32 || last && ch == 32) {
            return 0;
        }
        return ch;
    }

    public static int glyphIndex(short glyph, BitmapFont font) {
        short[] codes = font.codes;
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == glyph) {
                return i;
            }
        }
        return 65535;
    }

    // Binary search over records of eight shorts with the code in the last one; 65535 means none.
    public static int searchTable(short ch, Metrics metrics) {
        short[] data = metrics.data;
        int low = 0;
        int high = (data.length >> 3) - 1;
        int key = ch & 0xffff;
        while (low <= high) {
            int mid = low + high >> 1;
            int value = data[(mid << 3) + 7] & 0xffff;
            if (key == value) {
                return mid;
            }
            if (key < value) {
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }
        return 65535;
    }

    public static short getShort(byte[] data, int pos) {
        return (short) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
    }

    public static short readShort(byte[] data, int pos) {
        return getShort(data, pos);
    }

    public static short readShort(Task task) {
        int high = LayoutUtil.readByte(task) & 0xff;
        int low = LayoutUtil.readByte(task) & 0xff;
        return (short) (high << 8 | low);
    }

    public static short[] readShortArray(int count, Task task) {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = readShort(task);
        }
        return values;
    }

    // Reads count shorts stored in the byte-packed form of readVarShort.
    public static short[] readVarShorts(int count, Task task) {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = readVarShort(task);
        }
        return values;
    }

    // A point is packed with x in the high and y in the low 16 bits.
    public static Object readPoint(Task task) {
        short x = readShort(task);
        short y = readShort(task);
        return new Integer(x << 16 | y & 0xffff);
    }

    public static void readPath(Task task, Path path) {
        int count = readShort(task);
        path.count = count;
        path.points = readShortArray(count * 2, task);
    }

    public static void readItem(Task task, Item item) {
        item.x = readShort(task);
        item.y = readShort(task);
        item.width = readShort(task);
        item.height = readShort(task);
    }

    // A segmented frame carries its table of frame records before the image data.
    public static void readFrameSegment(Task task, ImageFrame frame) {
        frame.frames = (short[]) readValue((byte) 52, false, false, task);
        buildImage(task, frame);
    }

    // Reads from the resource's open entry; its table holds the slots, tableIndex the next free one.
    public static Object readObject(byte type, boolean readType, boolean reserved, Resource resource) {
        resource.task = new Task(resource.table, resource.stream.input);
        resource.task.count = resource.tableIndex;
        Object value = readValue(type, readType, reserved, resource.task);
        resource.tableIndex = resource.task.count;
        return value;
    }

    public static void skipRecord(Resource resource) {
        resource.stream.skip(Toolkit.readCount(resource));
    }

    public static void openEntry(String name, InputReader reader) {
        reader.open(name);
    }

    public static byte readByte(Buffer buffer) {
        byte value = buffer.data[buffer.position];
        buffer.position++;
        return value;
    }

    public static void writeFlag(boolean flag, Buffer buffer) {
        LayoutUtil.writeByte((byte) (flag ? 1 : 0), buffer);
    }

    public static void setState(boolean dirty, Buffer buffer) {
        buffer.dirty = dirty;
    }

    // A frame slot stores its session state followed by its key and order.
    public static void writeFrame(Buffer buffer, Slot slot) {
        writeState(buffer, slot);
        LayoutUtil.writeInt(slot.key, buffer);
        LayoutUtil.writeInt(slot.order, buffer);
    }

    // Stores the checksum big-endian at the record's write offset.
    public static void writeChecksum(int sum, RecordBuffer record) {
        record.data[record.offset] = (byte) (sum >>> 24);
        record.data[record.offset + 1] = (byte) (sum >>> 16);
        record.data[record.offset + 2] = (byte) (sum >>> 8);
        record.data[record.offset + 3] = (byte) sum;
        record.offset += 4;
    }

    // Steps current + 1 past max back to min, so play passes round the slots.
    public static int clampIndex(int index, int min, int max) {
        if (index > max) {
            return min;
        }
        if (index < min) {
            return max;
        }
        return index;
    }

    // A segmented cursor stores its chunk size and total size; chunks are opened as it is read.
    public static void readSegment(Task task, Cursor cursor) {
        cursor.chunkSize = readShort(task);
        cursor.count = LayoutUtil.readInt(task);
        cursor.chunkIndex = -1;
        cursor.position = 0;
    }

    public static void openChunk(int index, Cursor cursor) {
        cursor.stream = cursor.getClass().getResourceAsStream(
                new StringBuffer().append(cursor.name).append(index).toString());
        cursor.position = 0;
    }

    public static boolean drawCell(short cell, int minRow, int maxRow, Board board, DrawContext context, SpriteTable table) {
        return drawCell(cell, minRow, maxRow, board, context.surface, table.sheet);
    }

    public static void detach(GameCore core) {
        // The core stops being the session's current one and its layer is cleared.
        if (session.core == core) {
            session.core = null;
        }
        UiManager.clearLayer(core.layer);
    }

    public static void storeRecord(Record record) {
        UiManager.saveRecord(record);
    }

    // The instruction being left applies its action's opcode, active while it has not finished.
    public static void setInstructionActive(boolean active, LayoutUtil instruction) {
        instruction.active = active;
        GameEngine.applyOpcode(active, (Action) instruction);
    }

    public static short shortKeyOf(Slot slot) {
        return slot.key;
    }

    public static void setCellState(Cell game, Measurable measurable, Palette palette) {
        LayoutUtil.setGrid(game.slots[game.current].key, game, measurable, palette);
    }

    public static GameStats openSlot(int index) {
        return getActiveState().screen.pages[index].metrics;
    }

    public static void updateSlot(int mode, Slot slot) {
        slot.mode = mode;
        LayoutUtil.invalidate(slot);
    }

    // Binds the text's characters to the reference; null leaves it empty.
    public static void bindText(String text, TextRef ref) {
        if (text == null) {
            ref.content = null;
        } else {
            ref.content = toShortString(text).chars;
        }
    }

    public static int lengthOf(short[] chars) {
        return lengthOfZeroTerminated(chars);
    }

    public static void setPanelState(short key, boolean highlighted, Panel panel) {
        panel.key = key;
        panel.highlighted = highlighted;
        LayoutUtil.invalidate(panel);
    }

    public static void finishRound(int selection, RoundInfo round, Screen screen) {
        // The chosen slot is highlighted once all the round's slots are in place.
        screen.selected = selection;
        if (selection >= 0 && selection < round.slotCount) {
            setHighlighted(true, screen.slots[selection]);
        }
        LayoutUtil.invalidate(screen);
    }

    public static Descriptor descriptorFor(int id) {
        return Engine.descriptorAt(id);
    }

    public static void applyViewport(Viewport viewport, Item content) {
        content.viewport = viewport;
        LayoutUtil.invalidate(content);
    }

    public static void applyDescriptor(Descriptor descriptor, Label label) {
        Engine.applyStyle(descriptor.style, label);
        Engine.invalidate(label);
    }

    // The context follows the focused child of the list.
    public static void applyEffect(Node node, ViewContext context) {
        context.focus = node;
        LayoutUtil.invalidate(node);
    }

    // One menu entry per comma-separated item of the list.
    public static void fillMenu(String list, Menu menu) {
        Vector items = new Vector();
        int start = 0;
        while (start <= list.length()) {
            int comma = list.indexOf(',', start);
            if (comma < 0) {
                comma = list.length();
            }
            String item = list.substring(start, comma).trim();
            if (item.length() > 0) {
                items.addElement(item);
            }
            start = comma + 1;
        }
        menu.entries = new LayoutUtil[items.size()];
        for (int i = 0; i < items.size(); i++) {
            LayoutUtil entry = new LayoutUtil();
            entry.position = i;
            entry.text = (String) items.elementAt(i);
            menu.entries[i] = entry;
        }
    }

    public static void setTitle(String title) {
        canvas.setTitle(title);
    }

    public static Script getArray(Task task, int index) {
        return (Script) task.values[index];
    }

    public static Script textOf(Task task, int index) {
        return (Script) task.values[index];
    }

    public static Label labelAt(Task task, int index) {
        return (Label) task.values[index];
    }

    public static Layout layoutFor(int key) {
        return UiManager.getLayout(key);
    }

    // The sprite shows the frame at the frame's size.
    public static void loadSprite(Object frame, RenderableEntity sprite) {
        sprite.sprite = (Frame) frame;
        setSize((short) sprite.sprite.image.getWidth(), (short) sprite.sprite.image.getHeight(), sprite);
    }

    public static void setVisible(Item item, boolean visible) {
        item.visible = visible;
        LayoutUtil.invalidate(item);
    }

    // Moves the scrolled item to (x, y).
    public static void scrollTo(short x, short y, Sprite target) {
        setPosition(x, y, target);
    }

    // The waiting task continues with the given result.
    public static void resumeTask(boolean result, Task task) {
        task.result = result;
        task.waiting = false;
    }

    // Links the entity to the slice of its frame's data starting at offset.
    public static void applyFormat(int offset, int length, RenderableEntity entity) {
        entity.formatOffset = offset;
        entity.formatLength = length;
        LayoutUtil.invalidate(entity);
    }

    public static boolean textEquals(Text a, Text b) {
        int length = lengthOfZeroTerminated(a.chars);
        if (lengthOfZeroTerminated(b.chars) != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (a.chars[i] != b.chars[i]) {
                return false;
            }
        }
        return true;
    }

    // The word at (key + 8) * 2 of the grid data is the offset of the key's node record.
    public static int nodeIndex(short key, Grid grid) {
        return LayoutUtil.readWord((key + 8) * 2, grid);
    }

    public static int routeLength(short target, Grid grid) {
        return computeOffset(target, grid);
    }

    public static boolean isReady(Source source) {
        return source.ready;
    }

    public static boolean isReady(Player player) {
        return player.ready;
    }

    public static boolean isTracked(Counter counter, Pane queue) {
        return queue.items.contains(counter);
    }

    // The line ends at the bottom of the task's item at index.
    public static short lineEnd(Task task, int index) {
        return bottomOf((Item) LayoutUtil.itemAt(index, task));
    }

    public static boolean isCellEmpty(Piece entry) {
        return entry.target < 0;
    }

    // An effect is empty while it points at an answer (its index, the pick) other than the
    // turn's selection, the right one.
    public static boolean isCellEmpty(Effect effect) {
        return effect.index != activeGame.turn.selection;
    }

    public static boolean isBlocked(Piece entry) {
        return entry.blocked;
    }

    public static boolean isResolved(Piece entry) {
        return entry.resolved;
    }

    // A correct answer resolves the entry and adds its score; true when entries remain open.
    public static boolean applyChoice(Piece entry, Cell cell) {
        entry.resolved = true;
        cell.score += entry.score;
        return countUnmatched(cell);
    }

    public static void writeInts(int[] values, int count, Buffer buffer) {
        for (int i = 0; i < count; i++) {
            LayoutUtil.writeInt(values[i], buffer);
        }
    }

    public static void writeValue(int value, Buffer buffer) {
        LayoutUtil.writeInt(value, buffer);
    }

    public static void writeScreen(Buffer out, Screen screen) {
        LayoutUtil.writeByte((byte) screen.mode, out);
        for (int i = 0; i < 6; i++) {
            LayoutUtil.writeInt(screen.values[i], out);
        }
    }

    /**
     * Registered by the GameScene constructor; InputHandler dispatches keys through it and clears
     * it again when constructed.
     */
    public static GameScene currentScene;
    public static Control controls;
    public static final Object threadLock = new Object();
    public static boolean lockHeld;
    public static final int CELL_SIZE = 16;
    public static int activeTab;
    public static int screenMode;

    public static int[] makeTriple(int a, int b, int c) {
        int[] triple = new int[3];
        triple[0] = a;
        triple[1] = b;
        triple[2] = c;
        return triple;
    }
}
