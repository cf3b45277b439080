public class Selector extends Item {

    // The selector takes the input aimed at one of its labels.
    public boolean handleInput(Item item, int x, int y) {
        if (this.labels != null) {
            for (int i = 0; i < this.labels.length; i++) {
                if (this.labels[i] == item) {
                    return true;
                }
            }
        }
        return false;
    }

    public int[] values;
    public Label[] labels;
}
