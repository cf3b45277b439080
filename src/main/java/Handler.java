/**
 * A handler type that declares no members of its own.
 */
public class Handler {
}
