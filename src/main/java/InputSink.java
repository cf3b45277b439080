public class InputSink extends Item {

    // An active sink swallows every input the selector passed on.
    public boolean handleInput(Item item, int x, int y) {
        return this.active;
    }
}
