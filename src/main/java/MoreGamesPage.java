public class MoreGamesPage {

    public String[] names;
    // three parallel tables, one value per entry
    public short[] entryIds;
    public short[] entryValues;
    public short[] entryExtras;
    public short[] settings = new short[SETTING_COUNT];
    // per group, per entry: a pair of values, -1 when the entry has none
    public short[][] groupKeys;
    public short[][] groupValues;
    public short[] sectionIds;
    public short[][] sectionEntryIds;
    public String[][] sectionTexts;

    public static final int SETTING_COUNT = 4;
}
