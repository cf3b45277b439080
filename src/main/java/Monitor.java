public class Monitor {

    public Control target;
    public boolean visible;
}
