import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet. startApp creates the canvas, the core with its menu screen and layer, the
 * session and the text tables, shows the main menu through command -93, and starts the loop that
 * posts the timer event and steps the current game's instruction list.
 */
public class trivialpursuitume extends MIDlet implements Runnable {

    protected void startApp() {
        suspended = false;
        if (GameCore.app == this) {
            return;
        }
        GameCore.app = this;
        GameCore.midlet = this;
        GameCanvas canvas = new GameCanvas();
        GameCore.canvas = canvas;
        GameCore.shell = new AppShell();
        GameCore.shell.canvas = canvas;
        GameCore.cache = new Cache();
        // One resource cache: its loading list (GameCore) and the colours and fonts GameEngine reads.
        GameCore.resourceCache = GameEngine.cache = new ResourceCache();
        GameCore.cache.canvas = new RootCanvas();
        GameCore.appContext = new Midlet();
        GameCore.appContext.handler = new GameHandler();
        GameCore.appContext.mainView = new Component();
        GameCore.defaultFont = new Font();
        GameCore.profile = new Profile();
        // The progress kind 25 records: four totals and the best of each of the 25 stages (-1: none).
        GameCore.profile.metrics = new GameStats();
        GameCore.profile.metrics.state = new int[4];
        GameCore.profile.metrics.bests = new int[25];
        for (int i = 0; i < 25; i++) {
            GameCore.profile.metrics.bests[i] = -1;
        }
        GameCore.cache.progress = GameCore.profile;
        GameCore.actorList = new TimedActor[22];
        // The sound channels that handleAction and the effect slots read; each effect slot plays
        // the channel of its own index.
        GameCore.effectSlots = new EffectSlot[LayoutUtil.channels.length];
        for (int i = 0; i < LayoutUtil.channels.length; i++) {
            LayoutUtil.channels[i] = new Channel();
            GameCore.effectSlots[i] = new EffectSlot();
            GameCore.effectSlots[i].channel = LayoutUtil.channels[i];
        }
        GameCore.controls = new Control();
        GameCore.controls.input = new InputHandler();
        // The instruction kinds queue their effects and ops to the same handler (cache.input).
        GameCore.cache.input = GameCore.controls.input;
        // The back key in a game (handleAction's action 5) opens the in-game panel -124.
        GameCore.cache.backCommand = new Command(-124, 0, false);
        GameCore core = new GameCore(0, 0);
        core.menuScreen = new MenuScreen();
        core.layer = new Layer();
        core.container = new Container();
        core.container.content = new Container();
        Session session = new Session();
        session.core = core;
        session.host = new ViewContext(0);
        session.host.handle = new Handle();
        session.config = new GameConfig();
        session.config.dimension = 6;
        session.config.slotKinds = new int[] {1, 2, 0, 0};
        session.config.slotValues = new int[4];
        GameCore.session = session;
        GameCore.cache.session = session;
        GameCore.cache.core = core;
        try {
            loadTexts();
        } catch (Exception e) {
            failed = true;
        }
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
        GameCore.handleCommand(-93, core);
        new Thread(this).start();
    }

    protected void pauseApp() {
        suspended = true;
    }

    protected void destroyApp(boolean unconditional) {
        exiting = true;
    }

    /**
     * Posts the timer event (a tick of the running game), hands the finished actors of the
     * queued key jobs on, and steps the current game's open list, until the MIDlet exits; the
     * work holds the GameCore class lock, as the canvas's keys do. A game left (-89, -22) has
     * no session core and stands still.
     */
    public void run() {
        while (!exiting) {
            synchronized (GameCore.class) {
                GameCore.startTimerIfIdle(this);
                java.util.Vector queue = GameCore.appContext.handler.queue;
                for (int i = queue.size() - 1; i >= 0; i--) {
                    Object job = queue.elementAt(i);
                    if (job instanceof InputHandler) {
                        ((InputHandler) job).checkKeys(0, 0);
                    }
                }
                Cell game = GameCore.game;
                if (game != null && GameCore.session.core != null && game.menu != null && LayoutUtil.isOpen(game.menu) && LayoutUtil.hasItems(game.menu)) {
                    GameCore.runList(game.menu);
                }
            }
            GameCore.canvas.repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The text resource "/texts" holds the header that loadTextHeader reads; each chunk n follows
     * in "/texts" + n as its string offsets (count + 1 shorts) and then its string bytes, in the
     * current language. The font is a blank placeholder: one 6 by 10 box per printable char.
     */
    private static void loadTexts() throws Exception {
        GameCore.loadTextHeader(readResource("/texts"));
        for (int chunk = 1; chunk < GameCore.numStringsPerChunk.length; chunk++) {
            byte[] data = readResource("/texts" + chunk);
            int count = GameCore.numStringsPerChunk[chunk] + 1;
            short[] offsets = new short[count];
            for (int i = 0; i < count; i++) {
                offsets[i] = GameCore.readShort(data, i * 2);
            }
            byte group = GameCore.chunkGroup[chunk];
            GameCore.chunkStringOffsets[group] = offsets;
            GameCore.chunkData[group] = new byte[data.length - count * 2];
            System.arraycopy(data, count * 2, GameCore.chunkData[group], 0, data.length - count * 2);
            GameCore.chunkStatus[chunk] = 1;
        }
        BitmapFont font = new BitmapFont();
        font.header = new short[] {3};
        font.codes = new short[95];
        GlyphAtlas glyphs = new GlyphAtlas();
        glyphs.rects = new short[95 * 5];
        for (int i = 0; i < 95; i++) {
            font.codes[i] = (short) (32 + i);
            glyphs.rects[i * 5] = (short) (i * 6);
            glyphs.rects[i * 5 + 2] = 5;
            glyphs.rects[i * 5 + 3] = 9;
            glyphs.rects[i * 5 + 4] = 1;
        }
        glyphs.image = new ImageSprite();
        glyphs.image.image = Image.createImage(95 * 6, 10);
        GameCore.textRenderer = new TextRenderer();
        GameCore.textRenderer.font = font;
        GameCore.textRenderer.glyphs = glyphs;
    }

    private static byte[] readResource(String name) throws Exception {
        InputStream in = trivialpursuitume.class.getResourceAsStream(name);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public long startTime = -1;
    public boolean suspended;
    public boolean failed;
    public boolean loading;
    public boolean exiting;
    public boolean openUrlOnExit;
    public String exitUrl;
}
