public class Player {

    public int target;
    public int remaining;
    // bit 1 << action is set once the action has been used
    public int usedActions;
    public boolean active;
    public boolean ready;
    // played by the game itself
    public boolean automatic;
    // the media player that Sound.player plays through
    public Object handle;
}
