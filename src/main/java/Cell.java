public class Cell {

    // A fresh state owns its saved parameters, turn, option list, marker and grid.
    public Cell() {
        params = new LayoutParams();
        turn = new TurnState();
        options = new OptionList();
        marker = new Status();
        grid = new Grid();
        // The candidate routes that kind 0 collects (up to 14) and the moves made so far.
        paths = GameCore.createPads(14);
        moves = new Script(8, 8, 4);
    }

    public int mode;
    public int current;
    public int slotCount;
    public Slot[] slots;
    public Grid grid;
    public LayoutParams params;
    public TurnState turn;
    public Script[] paths;
    public Script moves;
    public int pathCount;
    public int pathChoice;
    public int rollValue;
    public int ticks;
    public int stage;
    public int rounds;
    public int par;
    public int level;
    public int owner;
    public boolean hard;
    public boolean over;
    public boolean ended;
    public boolean bonus;
    public boolean record;
    public boolean extended;
    public OptionList options;
    public int pendingIndex;
    public Piece[] entries;
    public int entryCount;
    public int index;
    public int count;
    public int position;
    public int value;
    public int phase;
    public boolean moving;
    public boolean selected;
    public Status marker;
    public int cached;
    public int counter;
    public int limit;
    public boolean flag;
    public int score;
    public Board loader;
    public int slotChoice;
    public boolean hit;
    public short primary;
    // The game's instruction list, run by runInstruction and open to handleAction.
    public Menu menu;
}
