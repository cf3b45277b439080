/**
 * Holds one Entry and whether the options are enabled, with no behaviour.
 */
public class Options {

    public Entry entry;
    public boolean enabled;
}
