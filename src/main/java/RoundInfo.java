public class RoundInfo {

    public int id;
    public int selection;
    public int slotCount;
    // slot texts 0 to 2, header text 3
    public String[] texts;
}
