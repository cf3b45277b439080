public class Session extends Settings {

    public GameCore core;
    public ViewContext host;
    public GameConfig config;
    // The game state that GameCore.initState empties for each new game.
    public Cell cells = new Cell();
    public Screen screen;
    public Pane queue = new Pane();
    public int game;
    public int base;
    public int turn;
    public int round;
    public int step;
    public int level;
    public int startLevel;
    public int score;
    public int slot;
    public int[] masks;
    // the six per-session flags cleared by GameCore.initState
    public boolean[] stateFlags = new boolean[6];
    public boolean finished;
    public boolean locked;
    public Participant[] participants;
    public int[][] pairs;
    public Details data = new Details();
}
