public class StoreConfig {

    // 0 off, 1 static, 2 wap, 3 wapstatic
    public int mode;
    // the products and panel items this build knows; loadStoreConfig keeps the listed ones
    public String[] productIds;
    public String[] panels;
    public String[][] panelItems;
    public short[][] panelItemIds;
    // per entry: product index, or panel | 0x80000000
    public int[] entryIndices;
    public String[] buyUris;
    public String[] catalogUris;
    public StoreItem[] items;
    public String[] itemNames;
    public String[] itemTexts;
}
