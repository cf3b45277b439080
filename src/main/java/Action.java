/**
 * One instruction of an ActionSet; kind is its opcode, run by GameEngine.applyOpcode. The static
 * helpers serve GameEngine's layouts and opcodes.
 */
public class Action extends LayoutUtil {

    // handleAction switches on the entry's type, which is the instruction's kind.
    public Action(int kind) {
        this.kind = kind;
        this.type = kind;
    }

    public static GameScene sceneOf(RootCanvas canvas) {
        return LayoutUtil.getScene(canvas);
    }

    public static Task resource(int id) {
        return LayoutUtil.getTask(id);
    }

    /**
     * Queues entry index of the resource to run.
     */
    public static void start(Task resource, int index) {
        LayoutUtil.queueTask(index, resource);
    }

    public static void execute(Action action) {
        GameCore.dispatchOp(action);
    }

    public static boolean isEnemy(GameEvent event) {
        return event.versus;
    }

    public static TextBuffer messageOf(GameEvent event) {
        return event.message;
    }

    /**
     * Moves the event on to its next card; the last card stays current.
     */
    public static void advance(GameEvent event) {
        if (event.current < event.cards.length - 1) {
            event.current++;
        }
    }

    public static short maxEnemyHealth(GameEvent event) {
        short max = 0;
        for (int i = 0; i < event.cards.length; i++) {
            short health = healthOf(event.cards[i].opponent);
            if (health > max) {
                max = health;
            }
        }
        return max;
    }

    public static short scoreOf(Fighter fighter) {
        return fighter.score;
    }

    public static short healthOf(Fighter fighter) {
        return fighter.health;
    }

    /**
     * Grades value against target: 3 at or past the target, 2 from two thirds, 1 from one third,
     * else 0.
     */
    public static int grade(short value, int target) {
        if (value >= target) {
            return 3;
        }
        int thirds = 3 * value / target;
        return thirds < 0 ? 0 : thirds;
    }

    public static void setText(TextBuffer text, TextCell cell) {
        cell.text = text;
        cell.length = GameCore.lengthOfZeroTerminated(text.chars);
        refresh(cell);
    }

    public static void refresh(TextCell cell) {
        GameEngine.fitLine(cell);
    }

    /**
     * Inserts source's text into text before position.
     */
    public static void insert(TextBuffer text, int position, TextBuffer source) {
        int length = GameCore.lengthOfZeroTerminated(text.chars);
        int count = GameCore.lengthOfZeroTerminated(source.chars);
        short[] chars = new short[length + count + 1];
        System.arraycopy(text.chars, 0, chars, 0, position);
        System.arraycopy(source.chars, 0, chars, position, count);
        System.arraycopy(text.chars, position, chars, position + count, length - position);
        text.chars = chars;
    }

    public static void setLineStart(TextBuffer lines, int line, int start) {
        lines.values[line * 3 + 1] = start;
    }

    /**
     * Break flags of a char, as fitLine reads them: 0x10 a forced line feed, 8 a break after it
     * (spaces, soft hyphen), 0x20 a weaker break after it (hyphen, slash), and 4 and 2 on
     * ideographs so a line may break between two of them.
     */
    public static int charFlags(short ch) {
        int c = ch & 0xffff;
        if (c == 10) {
            return 0x10;
        }
        if (c == 32 || c == 29 || c == 173) {
            return 8;
        }
        if (c == '-' || c == '/') {
            return 0x20;
        }
        if (c >= 0x3000 && c <= 0x9fff) {
            return 4 | 2;
        }
        return 0;
    }

    /**
     * The glyph's advance plus the font's spacing, which a line's first char goes without. A soft
     * hyphen only takes room at the end of a line, where it is drawn.
     */
    public static int charWidth(short ch, boolean lineStart, boolean lineEnd, Font font) {
        if ((ch & 0xffff) == 173 && !lineEnd) {
            return 0;
        }
        int width = font.widthOf(ch);
        if (!lineStart) {
            width += font.spacing;
        }
        return width;
    }

    /**
     * Width of chars start to end - 1; with atLineEnd the last char is measured as a line's end.
     */
    public static int measure(TextBuffer text, int start, int end, boolean atLineEnd, Font font) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += charWidth(text.chars[i], width == 0, atLineEnd && i == end - 1, font);
        }
        return width;
    }

    public static int lineHeight(TextCell cell) {
        int[] values = ((FontMetrics) cell.font.metrics).values;
        return values[0] + values[1] + values[2];
    }

    /**
     * Converts a 16.16 offset to whole pixels.
     */
    public static short offsetOf(int offset, View view) {
        return (short) (offset >> 16);
    }

    public static void place(short x, short top, short bottom, Segment segment) {
        placeSegment(x, top, bottom, segment);
    }

    public static void placeSegment(short x, short top, int bottom, Segment segment) {
        segment.x = x;
        segment.top = top;
        segment.bottom = bottom;
    }

    public static void enable(boolean enabled, View view) {
        view.enabled = enabled;
    }

    public static void select(boolean selected, View view) {
        view.selected = selected;
    }

    public static ColorSet palette() {
        return GameEngine.cache.colors;
    }

    public static Control[] controls() {
        return sceneOf(GameEngine.getRootCanvas()).controls;
    }

    public static void applyColor(int slot, ColorSet palette) {
        controls()[slot].color = palette.colors[slot];
    }

    public static void showControl(boolean visible, Control control) {
        control.visible = visible;
    }

    public static void showMonitor(boolean visible, Monitor monitor) {
        monitor.visible = visible;
    }

    public static FightData fightOf(Scene scene) {
        return scene.fight;
    }

    public static Board board() {
        return sceneOf(GameEngine.getRootCanvas()).board;
    }

    /**
     * Ties the fight to the card and starts both sides from their current health.
     */
    public static void prepare(Card card, FightData fight) {
        fight.card = card;
        fight.playerHealth = healthOf(card.player);
        fight.enemyHealth = card.health;
    }

    public static void setSprite(Frame frame, RenderableEntity target) {
        target.sprite = frame;
    }

    public static Element elementAt(Layout layout, int id) {
        return (Element) layout.elements[id];
    }

    public static boolean isOpen(Board board) {
        return board.visible;
    }

    public static void showBoard(boolean open, Board board) {
        board.visible = open;
    }

    public static void redraw(Element element) {
        LayoutUtil.invalidate(element);
    }

    public static void setBounds(short x, short y, short width, short height, Panel panel) {
        GameCore.setBounds(x, y, width, height, panel);
    }

    /**
     * Makes the element a child of the screen.
     */
    public static void attach(Panel screen, Element element) {
        LayoutUtil.attach(element, screen);
    }
}
