/**
 * An empty base class that BitmapFont extends with its header, kerning pairs and codes.
 */
public class FontData {
}
