import javax.microedition.lcdui.Graphics;

public class GameCanvas extends javax.microedition.lcdui.Canvas {

    protected void paint(Graphics g) {
    }
}
