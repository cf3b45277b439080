/**
 * Groups an event target, a dependency table and an array of controls.
 */
public class Context {

    public EventTarget eventTarget;
    public DependencyTable dependencies;
    public Control[] controls;
}
