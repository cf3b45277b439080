/**
 * Wraps one array of Entry objects and has no behaviour.
 */
public class EntryList {

    public Entry[] entries;
}
