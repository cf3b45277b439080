/**
 * Declares no fields or methods; instances carry only what Object provides.
 */
public class Palette {
}
