/**
 * An on-screen control of the scene; trigger runs its action.
 */
public class Control {

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // A control without an action does nothing.
    public void trigger() {
        if (action != null) {
            GameEngine.applyOpcode(true, action);
        }
    }

    public Action action;
    public boolean active;
    public boolean enabled;
    public boolean visible;
    public int color;
    // one cell per fighter stat
    public TextCell[] cells = {new TextCell(), new TextCell(), new TextCell(), new TextCell()};
    public InputHandler input;
}
