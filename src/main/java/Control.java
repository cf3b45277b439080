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

    public void trigger() {
        GameEngine.applyOpcode(true, action);
    }

    public Action action;
    public boolean active;
    public boolean enabled;
    public boolean visible;
    public int color;
    public TextCell[] cells;
    public InputHandler input;
}
