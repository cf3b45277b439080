/**
 * Each Monitor creates its own Control target, so target starts non-null.
 */
public class Monitor {

    public Control target = new Control();
    public boolean visible;
}
