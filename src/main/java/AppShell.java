/**
 * Holds a single MIDP lcdui Canvas reference and has no behaviour.
 */
public class AppShell {

    public javax.microedition.lcdui.Canvas canvas;
}
