import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import javax.microedition.rms.RecordStore;

public final class UiManager {

    public static GameCore currentCore() {
        return GameCore.session.core;
    }

    // A config is valid when a saved game for it exists in the record store.
    public static boolean isValid(GameConfig config) {
        String name = GameCore.recordName(config);
        String[] stores = RecordStore.listRecordStores();
        if (stores != null) {
            for (int i = 0; i < stores.length; i++) {
                if (stores[i].equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Ends the MIDlet; the canvas stops taking input first.
    public static void exit(GameCanvas canvas) {
        canvas.setCommandListener(null);
        GameCore.quitGame(GameCore.app);
    }

    public static void remove(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    public static RecordReader openReader(String name, Handle handle) {
        RecordReader reader = new RecordReader();
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            if (data == null) {
                data = new byte[0];
            }
            reader.stream = new ByteArrayInputStream(data);
            reader.mode = 1;
            reader.count = data.length;
            reader.hasMore = data.length > 0;
        } catch (Exception e) {
            reader.hasMore = false;
        }
        return reader;
    }

    public static Record openRecord(String name) {
        Record record = new Record();
        record.name = name;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            record.status = 1;
            store.closeRecordStore();
        } catch (Exception e) {
            record.status = 0;
        }
        return record;
    }

    // Writes the record's data as the single record of its store.
    public static void saveRecord(Record record) {
        if (record.data != null) {
            LayoutUtil.saveRecord(record.name, record.data, record.data.length, true);
        }
    }

    public static void closeRecord(Record record) {
        saveRecord(record);
        record.status = 0;
    }

    public static void deleteRecord(Record record) {
        remove(record.name);
        record.status = 0;
    }

    public static void show(Panel panel, GameCore core) {
        showOn(panel, core.layer);
    }

    // A layer shows one panel at a time; showing another hides the previous one.
    public static void showOn(Panel panel, Layer layer) {
        Panel previous = (Panel) shownPanels.get(layer);
        if (previous != null && previous != panel) {
            LayoutUtil.setVisible(false, previous);
        }
        shownPanels.put(layer, panel);
        LayoutUtil.setVisible(true, panel);
        GameCore.activePanel = panel;
    }

    public static void clearLayer(Layer layer) {
        Panel previous = (Panel) shownPanels.remove(layer);
        if (previous != null) {
            LayoutUtil.setVisible(false, previous);
        }
    }

    public static void hideLayer(int index) {
        Layer layer = layers[index];
        if (layer != null) {
            clearLayer(layer);
        }
    }

    // The panel becomes the menu screen's current one.
    public static void attach(Panel panel, MenuScreen screen) {
        screen.panels.addElement(panel);
        screen.open = true;
    }

    // The panel with this id among the ones loaded so far, or null.
    public static Panel findPanel(int id, GameCore core) {
        return (Panel) panels.get(new Integer(id));
    }

    // A layout is read from the task of its key on first use: its first two values are the rows
    // and the columns, and all its values are its elements.
    public static Layout getLayout(int key) {
        Layout layout = (Layout) layouts.get(new Integer(key));
        if (layout == null) {
            layout = new Layout(LayoutUtil.loadTask(key));
            layout.rows = ((Short) layout.elements[0]).shortValue();
            layout.columns = ((Short) layout.elements[1]).shortValue();
            layouts.put(new Integer(key), layout);
        }
        return layout;
    }

    // Drops the cached layout so the next getLayout reads it again.
    public static void unloadLayout(int key) {
        layouts.remove(new Integer(key));
    }

    // 0 while the profile has no games recorded.
    public static int profileState(Profile profile) {
        GameStats metrics = profile.metrics;
        if (metrics == null || metrics.totals == null) {
            return 0;
        }
        int games = 0;
        for (int i = 0; i < metrics.totals.length; i++) {
            games += metrics.totals[i];
        }
        return games;
    }

    // A saved config starts again from its stored state.
    public static void resume(GameConfig config) {
        GameCore.session.config = config;
        GameCore.startGame(config, GameCore.session.core);
    }

    // Makes room for count slot configs in the match.
    public static void prepare(int count, Match match) {
        match.slots = new GameConfig[count];
    }

    public static void release(Line content) {
        for (int i = LayoutUtil.childCount(content) - 1; i >= 0; i--) {
            GameCore.releaseNode(GameCore.getNodeAt(0, content));
        }
    }

    public static void close(Handle handle) {
        handle.handler = null;
    }

    public static void reset(ViewContext context) {
        context.focus = null;
        context.item = null;
    }

    // the layers by number, as the game creates them
    public static Layer[] layers = new Layer[4];
    public static Hashtable shownPanels = new Hashtable();
    public static Hashtable panels = new Hashtable();
    public static Hashtable layouts = new Hashtable();
}
