import java.util.Vector;

/**
 * The command bar of the root item: it shows one label and collects the commands added to it.
 */
public class Ticker {

    public void showLabel(String label) {
        this.label = label;
    }

    public void addCommand(Command command) {
        this.commands.addElement(command);
        this.size = this.commands.size();
    }

    public String label;
    public Vector commands = new Vector();
    public int size;
}
