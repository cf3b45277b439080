import javax.microedition.midlet.MIDlet;

public class trivialpursuitume extends MIDlet {

    protected void startApp() {
    }

    // While suspended, GameCore.startTimerIfIdle posts no events.
    protected void pauseApp() {
        this.suspended = true;
    }

    protected void destroyApp(boolean unconditional) {
        this.exiting = true;
    }

    // -1 until GameCore.startTimerIfIdle records the first tick.
    public long startTime = -1;
    public boolean suspended;
    public boolean failed;
    public boolean loading;
    public boolean exiting;
    public boolean openUrlOnExit;
    public String exitUrl;
}
