import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: it paints the current game scene with its command bar's label, or the shown
 * menu panel, through the items' own paint, and turns key presses into actions with
 * GameCore.mapKeyCode.
 */
public class GameCanvas extends javax.microedition.lcdui.Canvas {

    protected void paint(Graphics g) {
        GraphicsSurface surface = new GraphicsSurface();
        surface.graphics = g;
        surface.clipWidth = (short) getWidth();
        surface.clipHeight = (short) getHeight();
        DrawContext context = new DrawContext();
        context.graphics = g;
        context.surface = surface;
        context.clipWidth = surface.clipWidth;
        context.clipHeight = surface.clipHeight;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        Scene scene = GameCore.getRootCanvas().scene;
        Panel panel = GameCore.activePanel;
        // A game left (-89, -22) has no session core and is not drawn.
        if (scene != null && scene.visible && GameCore.session.core != null) {
            scene.paint(context);
            // the label of the page last shown (showPage), at the foot of the screen
            if (scene.commandBar.label != null) {
                g.setClip(0, 0, getWidth(), getHeight());
                g.setColor(0xffffff);
                g.drawString(scene.commandBar.label, 2, getHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);
            }
        }
        if (panel != null && panel.visible) {
            panel.paint(context);
            Item selected = panel.items[panel.selected].owner;
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            g.drawRect(selected.x - 4, selected.y - 3, selected.width, 14);
        }
    }

    // In a game the action goes to the open menu, the right soft key (14) as back (5) and the keys
    // 1 to 3 (18 to 20) as the direct picks of the answers (6 to 8); on a panel it moves the
    // selection (1 up, 2 down) or fires the chosen entry's command (7 fire, 13 left soft key); 14
    // goes back.
    protected void keyPressed(int keyCode) {
        synchronized (GameCore.class) {
            press(keyCode);
        }
        repaint();
    }

    private void press(int keyCode) {
        int action = GameCore.mapKeyCode(keyCode, this);
        Cell game = GameCore.activeGame;
        Panel panel = GameCore.activePanel;
        if (game != null && game.menu != null && game.menu.open && (panel == null || !panel.visible)) {
            GameCore.handleAction(action == 14 ? 5 : action >= 18 && action <= 20 ? action - 12 : action, game.menu);
        } else if (panel != null && panel.count > 0) {
            if (action == 1 || action == 2) {
                int selected = GameCore.wrapIndex(panel.selected + (action == 1 ? -1 : 1), 0, panel.count - 1);
                GameCore.select(selected, false, false, true, panel);
            } else if (action == 7 || action == 13) {
                GameCore.handleCommand(panel.items[panel.selected].id, GameCore.cache.core);
            } else if (action == 14) {
                GameCore.handleCommand(-81, GameCore.cache.core);
            }
        }
    }
}
