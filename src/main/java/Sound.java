public class Sound {

    public int id;
    public int volume;
    public boolean visible;
    public Item track;
    public Player player;
    public Record record;
}
