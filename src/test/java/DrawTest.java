/*
 * Checks the game's drawing code by painting into an offscreen image and reading single pixels
 * back. JUnit makes a new instance for each test, so the constructor starts the MIDlet and binds
 * screen and g to a fresh 40x20 image filled black. px always reads whatever screen holds, so a
 * test that swaps screen must also point the graphics it draws with at the new image. Helpers
 * build a red-and-green 4x2 image whose halves show where a transform or clip moved pixels, plus a
 * surface and a draw context that share g. Other tests check helpers with no drawing: key mapping,
 * fixed-point arctangent, colour adjustment, index wrapping and flag packing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class DrawTest {

    /**
     * Plain 24-bit colours with no alpha byte, so they compare directly with what px returns.
     */
    static final int RED = 0xff0000, GREEN = 0x00ff00;

    Image screen;
    Graphics g;

    // Images need the emulator's device, so every test starts the MIDlet first.
    public DrawTest() throws Exception {
        StartTest.start();
        // The black fill means any pixel still reading 0 was not drawn on, which several asserts
        // rely on.
        screen = Image.createImage(40, 20);
        g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 20);
    }

    /**
     * Reads the single pixel at (x, y) of whatever image screen holds at the time of the call.
     */
    int px(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, so an opaque red read as 0xffff0000 compares equal to RED.
        return rgb[0] & 0xffffff;
    }

    // A 4x2 image: left half red, right half green.
    static Image halves() {
        Image image = Image.createImage(4, 2);
        Graphics ig = image.getGraphics();
        // Columns 0 and 1 are red and columns 2 and 3 green, so a mirrored copy reads green on its
        // left and red on its right.
        ig.setColor(RED);
        ig.fillRect(0, 0, 2, 2);
        ig.setColor(GREEN);
        ig.fillRect(2, 0, 2, 2);
        return image;
    }

    /**
     * A surface that draws through g with a clip covering the whole 40x20 screen; offsets and the
     * clip origin keep their defaults unless a test sets them.
     */
    GraphicsSurface surface() {
        GraphicsSurface s = new GraphicsSurface();
        s.graphics = g;
        s.clipWidth = 40;
        s.clipHeight = 20;
        return s;
    }

    /**
     * Uses the same g with a clip width chosen by the caller and cast to short; tests pass 8, 40
     * or 176 so that drawing stops at that column.
     */
    DrawContext context(int clipWidth) {
        DrawContext c = new DrawContext();
        c.graphics = g;
        c.clipWidth = (short) clipWidth;
        c.clipHeight = 20;
        return c;
    }

    @Test
    public void canvasPaintsThePanelsLabelsWithThePlaceholderFont() {
        GameCore.handleCommand(-81, GameCore.cache.core);
        Image image = Image.createImage(GameCore.canvas.getWidth(), GameCore.canvas.getHeight());
        GameCore.canvas.paint(image.getGraphics());
        // Samples the pixel two in from the corner of the first item's owner label and expects
        // white there after the canvas paint.
        Item label = GameCore.activePanel.items[0].owner;
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, label.x + 2, label.y + 2, 1, 1);
        assertEquals(0xffffff, rgb[0] & 0xffffff);
    }

    @Test
    public void canvasMapsKeysThroughMapKeyCode() {
        GameCore.handleCommand(-81, GameCore.cache.core);
        Panel panel = GameCore.activePanel;
        int first = panel.selected;
        // DOWN moves the selection, then raw key codes go straight to keyPressed: -9996 brings
        // back the first selection, -9997 the second, and the digit 8 changes nothing.
        StartTest.press(Canvas.DOWN);
        int second = panel.selected;
        GameCore.canvas.keyPressed(-9996);
        assertEquals(first, panel.selected);
        GameCore.canvas.keyPressed(-9997);
        assertEquals(second, panel.selected);
        GameCore.canvas.keyPressed(Canvas.KEY_NUM8);
        assertEquals(second, panel.selected);
        GameCore.handleCommand(-81, GameCore.cache.core);
    }

    @Test
    public void mapKeyCodeRules() {
        GameCanvas c = GameCore.canvas;
        // Expected mapping: -9998 and -9999 give 3 and 4, the soft keys -6 and -7 give 13 and 14,
        // '0' gives 17 and '9' 26, '*' 16 and '#' 15; the last two lines go through getKeyCode, so
        // FIRE and LEFT are checked on whatever codes the device assigns them.
        assertEquals(3, GameCore.mapKeyCode(-9998, c));
        assertEquals(4, GameCore.mapKeyCode(-9999, c));
        assertEquals(13, GameCore.mapKeyCode(-6, c));
        assertEquals(14, GameCore.mapKeyCode(-7, c));
        assertEquals(17, GameCore.mapKeyCode('0', c));
        assertEquals(26, GameCore.mapKeyCode('9', c));
        assertEquals(16, GameCore.mapKeyCode('*', c));
        assertEquals(15, GameCore.mapKeyCode('#', c));
        assertEquals(7, GameCore.mapKeyCode(c.getKeyCode(Canvas.FIRE), c));
        assertEquals(3, GameCore.mapKeyCode(c.getKeyCode(Canvas.LEFT), c));
    }

    @Test
    public void anImageTaskDecodesWithItsSize() {
        // the path tiles' placeholder, kind 43 with no palette
        Image image = ((ImageFrame) LayoutUtil.getTask(147474).values[32]).image;
        // The decoded image keeps the task's size of 12 by 10.
        assertEquals(12, image.getWidth());
        assertEquals(10, image.getHeight());
    }

    @Test
    public void aPaletteImageTakesItsColourFromThePalette() {
        // 1x1, palette entry 0: IHDR's data and CRC, IDAT's length, data and CRC, a one-colour palette
        ImageFrame frame = (ImageFrame) DataTest.read(43, 0, 0, 0, 35, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 8, 3, 0, 0, 0,
                40, 203, 52, 187, 0, 0, 0, 10, 120, 218, 99, 96, 0, 0, 0, 2, 0, 1, 229, 39, 222, 252,
                0, 0, 0, 1, 0, 0x33, 0, 0x66, 0, 0xcc, 0, 0, 0, 0, 0, 0, 0, 0);
        int[] rgb = new int[1];
        frame.image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // Only the RGB part is compared; the pixel's colour must come from the palette entry.
        assertEquals(0x3366cc, rgb[0] & 0xffffff);
    }

    @Test
    public void aStartedGridGameDrawsItsCellsFrames() throws Exception {
        DrawContext c = context(40);
        c.surface = surface();
        // Holds GameCore's class monitor from the start of the game to its end, so other code
        // synchronizing on GameCore.class waits; the pixels stay in screen after endGame, so the
        // assert can run outside the block.
        synchronized (GameCore.class) {
            ActionTest.startGame(-10);
            GameCore.getRootCanvas().scene.paint(c);
            ActionTest.endGame();
        }
        // cell 0 (type 0): frame 0, the plain cell's grey
        assertEquals(0x808080, px(8, 8));
    }

    @Test
    public void aClassicGamesPathChoiceDrawsItsTilesOverTheBoard() throws Exception {
        TurnTest.play(-1, game -> {
            // Menu instructions 2 and then 0 open the path choice before LEFT steps it.
            TurnTest.run(2, game.menu);
            TurnTest.run(0, game.menu);
            // a step of the choice lays the routes' end tiles out
            StartTest.press(javax.microedition.lcdui.Canvas.LEFT);
            Tile tile = LayoutUtil.getScene(GameCore.getRootCanvas()).palette.tiles[0];
            // A 176x176 image replaces screen, so px now reads the board; the context and the
            // surface are both pointed at its graphics, because surface() still holds the old g.
            screen = Image.createImage(176, 176);
            DrawContext c = context(176);
            c.graphics = screen.getGraphics();
            c.graphics.setColor(0);
            c.graphics.fillRect(0, 0, 176, 176);
            c.clipHeight = 176;
            c.surface = surface();
            ((GraphicsSurface) c.surface).graphics = c.graphics;
            GameCore.getRootCanvas().scene.paint(c);
            // The top-left pixel of the first palette tile must be white.
            assertEquals(0xffffff, px(tile.x, tile.y));
            // player 0's piece (its art yellow) stands over the centre of its key
            Tile piece = TurnTest.pieceOf(game);
            assertEquals(0xffff00, px(piece.x + piece.offsetX, piece.y + piece.offsetY));
        });
    }

    @Test
    public void drawClippedImageOffsetsClipsAndTrims() {
        ImageSprite sprite = new ImageSprite();
        sprite.image = halves();
        GraphicsSurface s = surface();
        // Offset 10 puts the 4-wide image at x 10 to 13 (red 10-11, green 12-13), and clipX 11
        // cuts column 10, so x 10 stays black, x 11 is red, x 12 green, and x 14, past the image,
        // black.
        s.offsetX = 10;
        s.clipX = 11;
        GameCore.drawClippedImage(sprite, (short) 0, (short) 0, (short) 0, (short) 0, (short) 4, (short) 2, 0, s);
        assertEquals(0, px(10, 0));
        assertEquals(RED, px(11, 0));
        assertEquals(GREEN, px(12, 1));
        assertEquals(0, px(14, 0));
    }

    @Test
    public void drawClippedImageTakesTheTransformFromBits16To18() {
        ImageSprite sprite = new ImageSprite();
        sprite.image = halves();
        // 2 << 16 is 0x20000, so bits 16 to 18 hold 2, the MIDP mirror transform: green now starts
        // at x 0 and red ends at x 3.
        GameCore.drawClippedImage(sprite, (short) 0, (short) 0, (short) 0, (short) 0, (short) 4, (short) 2, 2 << 16, surface());
        assertEquals(GREEN, px(0, 0));
        assertEquals(RED, px(3, 1));
        // a quarter turn (5, rotate 90) stands the 4x2 image up as 2x4
        GameCore.drawClippedImage(sprite, (short) 10, (short) 0, (short) 0, (short) 0, (short) 4, (short) 2, 5 << 16, surface());
        // Drawn at x 10, the upright 2x4 covers x 10-11 and y 0-3, red at the top and green at the
        // bottom; x 12 and y 4 lie outside it.
        assertEquals(RED, px(10, 0));
        assertEquals(GREEN, px(11, 3));
        assertEquals(0, px(12, 0));
        assertEquals(0, px(10, 4));
    }

    @Test
    public void drawTextDrawsGlyphsAndSkipsUnknownOnes() {
        TextRenderer r = renderer(3);
        // '\n' maps to glyph 0 and 'C' has no index (65535): both are skipped
        GameCore.drawText(surface(), new Text("A\nCB", 0), (short) 0, (short) 0, 0, -1, r);
        // A fills x 0-1 and B fills x 2-3; the skipped glyphs take no room, so x 4 stays black.
        assertEquals(RED, px(1, 0));
        assertEquals(GREEN, px(2, 0));
        assertEquals(0, px(4, 0));
        // createImage gives a new mutable image filled white, and surface() picks up the new g;
        // with the arguments 0, 0 pixel (0,0) stays white, while 1, 1 turns it green.
        screen = Image.createImage(40, 20);
        g = screen.getGraphics();
        GameCore.drawText(surface(), new Text("AB", 0), (short) 0, (short) 0, 0, 0, r);
        assertEquals(0xffffff, px(0, 0));
        GameCore.drawText(surface(), new Text("AB", 0), (short) 0, (short) 0, 1, 1, r);
        assertEquals(GREEN, px(0, 0));
    }

    @Test
    public void drawTextAppliesKerningAboveVersion3() {
        // Version 4 applies the AB pair: B moves from x 2 to 2 + 3 = 5, leaving x 2 black.
        GameCore.drawText(surface(), new Text("AB", 0), (short) 0, (short) 0, 0, -1, renderer(4));
        assertEquals(RED, px(1, 0));
        assertEquals(0, px(2, 0));
        assertEquals(GREEN, px(5, 0));
    }

    // Glyphs 'A' (red) and 'B' (green), 2 pixels wide; the pair AB moves B right by 3.
    TextRenderer renderer(int version) {
        BitmapFont font = new BitmapFont();
        // header[0] holds the font version that decides whether kerning pairs apply.
        font.header = new short[] {(short) version};
        font.codes = new short[] {'A', 'B'};
        DataSet pair = new DataSet();
        // The pair key packs the first character into the high 16 bits and the second into the low
        // 16, so 'A' << 16 | 'B' is 0x410042; the shift of 3 follows it.
        pair.values = new int[] {'A' << 16 | 'B', 3};
        font.kerningPairs = new DataSet[] {pair};
        GlyphAtlas glyphs = new GlyphAtlas();
        glyphs.image = new ImageSprite();
        glyphs.image.image = halves();
        glyphs.rects = new short[] {0, 0, 2, 1, 0, 2, 0, 2, 1, 0};
        TextRenderer r = new TextRenderer();
        r.font = font;
        r.glyphs = glyphs;
        return r;
    }

    @Test
    public void renderDrawsPlainSpritesAndTilesMirroredOnes() {
        RenderableEntity e = new RenderableEntity();
        e.sprite = new Frame();
        e.sprite.image = halves();
        e.sprite.x = 4;
        e.sprite.y = 2;
        e.width = 4;
        e.height = 2;
        e.offsetX = 1;
        // Offset 1 puts the plain frame at x 1 to 4: red at 1-2, green at 3-4.
        e.render(context(40));
        assertEquals(RED, px(1, 0));
        assertEquals(GREEN, px(4, 1));
        e.mirrored = true;
        e.width = 8;
        e.offsetY = 4;
        // Mirrored and 8 wide from x 1, the flipped frame repeats: green at 1-2, red at 3-4, green
        // again from 5; offsetY 4 moves it to rows 4 and 5, and the clip width of 8 keeps x 8
        // black.
        e.render(context(8));
        assertEquals(GREEN, px(1, 4));
        assertEquals(RED, px(4, 5));
        assertEquals(GREEN, px(5, 4));
        assertEquals(0, px(8, 4));
    }

    @Test
    public void drawTiledKeepsInsetsAndSourceLimits() {
        Frame f = new Frame();
        f.image = halves();
        // 4-wide tiles, inset 1, at most 2 source pixels each: red from x 1 and from x 5
        GameCore.drawTiled(f, (short) 4, (short) 2, (short) 1, (short) 0, (short) 0, (short) 0, (short) 2, (short) 2,
                (short) 0, (short) 0, (short) 8, (short) 2, 0, context(40));
        // Each 4-wide tile starts 1 pixel in and draws at most 2 source pixels, so x 0 and x 3
        // stay black and the second tile's red starts at 4 + 1 = 5.
        assertEquals(0, px(0, 0));
        assertEquals(RED, px(1, 0));
        assertEquals(0, px(3, 0));
        assertEquals(RED, px(5, 1));
    }

    @Test
    public void paintChildrenPaintsVisibleChildrenOnly() {
        Line line = new Line();
        Label shown = label(0), hidden = label(10);
        hidden.visible = false;
        LayoutUtil.addChild(line, shown);
        LayoutUtil.addChild(line, hidden);
        DrawContext c = context(40);
        c.surface = surface();
        // The static renderer is swapped only for this paint and put back before the asserts, so
        // later tests see the original.
        TextRenderer old = GameCore.textRenderer;
        GameCore.textRenderer = renderer(3);
        GameCore.paintChildren(c, line);
        GameCore.textRenderer = old;
        assertEquals(RED, px(0, 0));
        // The hidden label at x 10 is not painted, so its pixels stay black.
        assertEquals(0, px(10, 0));
    }

    Label label(int x) {
        Label label = new Label();
        label.x = (short) x;
        label.text = new Script(new short[] {'A', 0}, 2);
        return label;
    }

    @Test
    public void renderSegmentPlacesNodeAndSegmentBetweenRows() {
        View view = new View();
        view.horizons = new short[] {0, 100};
        view.heights = new short[] {10, 50};
        view.scale = 65536;
        view.nodes = new Segment[] {new Segment()};
        view.segments = new Segment[] {new Segment()};
        Card card = new Card();
        card.endRow = 1;
        card.startOffset = 2;
        card.endOffset = 2;
        GameEngine.renderSegment(card, 0, 1, 0, 2, view);
        assertEquals(50, view.nodes[0].x);
        assertEquals(30, view.nodes[0].top);
        assertEquals(28, view.segments[0].top);
        assertEquals(110, view.segments[0].bottom);
        assertEquals(3, view.segments[0].rowShift);
        GameEngine.renderSegment(card, 0, 0, 0, 2, view);
        assertEquals(8, view.segments[0].top);
    }

    @Test
    public void drawPatternSetsTheSoundRecordsText() {
        Sound sound = new Sound();
        sound.record = new Record();
        sound.record.entries = new short[2];
        Script pattern = new Script(new short[] {'x', 0}, 2);
        GameCore.drawPattern(pattern, sound);
        // drawPattern writes 16 into entry 1 and keeps the pattern object itself, not a copy, as
        // the record's text.
        assertEquals(16, sound.record.entries[1]);
        assertSame(pattern, sound.record.text);
    }

    @Test
    public void atanAtSixteenAndEightBits() {
        // With 16 fractional bits 65536 is 1.0, and 51472 is pi/4 × 65536 rounded (0.785398 ×
        // 65536 = 51471.85); a negative input gives the negated angle.
        assertEquals(51472, GameCore.atan(16, 65536));
        assertEquals(-51472, GameCore.atan(16, -65536));
        // above 1.0: pi/2 - atan(1/2) = 1.1071
        assertEquals(72558, GameCore.atan(16, 131072), 40);
        assertEquals(-72558, GameCore.atan(16, -131072), 40);
        // With 8 fractional bits 256 is 1.0, and 201 is pi/4 × 256 to within 1.
        assertEquals(201, GameCore.atan(8, 256), 1);
    }

    @Test
    public void colourAdjustments() {
        // The blue byte 0x33 comes out unchanged in every case; adjustRgbAlt with mode 2 returns
        // its input as it is, and convertColor agrees with adjustRgb for mode 1.
        assertEquals(0x615e33, GameCore.adjustRgb(0x886633, 100, 0));
        assertEquals(0x000033, GameCore.adjustRgb(0x000033, 100, 1));
        assertEquals(0x7a5c33, GameCore.adjustRgb(0x886633, 50, 2));
        assertEquals(0x807533, GameCore.adjustRgbAlt(0x886633, 100, 0));
        assertEquals(0x886633, GameCore.adjustRgbAlt(0x886633, 100, 2));
        assertEquals(GameCore.adjustRgb(0x886633, 40, 1), GameCore.convertColor(0x886633, 40, 1));
    }

    @Test
    public void indexHelpers() {
        short[] set = {5, 0, 0, 0, 0, 0, 0};
        // While set[6] is 0 the index stops at the ends 0 and 4; once it is 1 the index wraps
        // instead, so -1 becomes 4 and 5 becomes 0.
        assertEquals(0, GameCore.clampIndex(-1, set));
        assertEquals(4, GameCore.clampIndex(5, set));
        set[6] = 1;
        assertEquals(4, GameCore.clampIndex(-1, set));
        assertEquals(0, GameCore.clampIndex(5, set));
        // The three-argument form wraps as well over 0 to 3, with 4 giving 0 and -1 giving 3;
        // wrapIndex maps -2 to 2 and 5 to 1, as modulo 4 would.
        assertEquals(0, GameCore.clampIndex(4, 0, 3));
        assertEquals(3, GameCore.clampIndex(-1, 0, 3));
        assertEquals(2, GameCore.wrapIndex(-2, 0, 3));
        assertEquals(1, GameCore.wrapIndex(5, 0, 3));
        short[] a = GameCore.makeShortArray((short) 1, (short) 2, (short) 3, (short) 4);
        assertEquals(4, a.length);
        assertEquals(3, a[2]);
        FlaggedLine c = new FlaggedLine();
        // The two booleans set bits 31 and 30, the first short sits in the low bits and the second
        // starts at bit 15: 3 << 15 is 0x18000.
        GameCore.packFlags(true, true, (short) 7, (short) 3, c);
        assertEquals(0xc0000000 | 7 | 3 << 15, c.bits);
    }
}
