/**
 * A handle to a handler; closing the handle drops it.
 */
public class Handle {

    public Object handler;
    public int id;
}
