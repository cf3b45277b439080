/**
 * An empty class with no fields or methods; StoreConfig holds an array of them.
 */
public class StoreItem {
}
