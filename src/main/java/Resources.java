/**
 * Plain holder of a Style array, referenced from Screen.resources.
 */
public class Resources {

    public Style[] styles;
}
