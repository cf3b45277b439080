public class Sound {

    // The item whose visibility types 17, 22 and 27 of handleAction test.
    public Sound() {
        this.track = new Item();
    }

    public int id;
    public int volume;
    public boolean visible;
    public Item track;
    public Player player;
    public Record record;
}
