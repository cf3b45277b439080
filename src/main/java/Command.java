/**
 * A command code with a type and a toggled flag; the no-argument constructor leaves every field at
 * its default.
 */
public class Command {

    public Command() {
    }

    public Command(int code, int type, boolean toggled) {
        this.code = code;
        this.type = type;
        this.toggled = toggled;
    }

    public int code;
    public int type;
    public boolean toggled;
    public Button source;
    public int argument;
}
