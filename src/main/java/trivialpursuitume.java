import javax.microedition.midlet.MIDlet;

public class trivialpursuitume extends MIDlet {

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
