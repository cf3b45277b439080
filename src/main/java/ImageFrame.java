import javax.microedition.lcdui.Image;

/**
 * An image read from a task or loaded by name; frames holds its frame records, eight shorts each,
 * the last one the frame id.
 */
public class ImageFrame extends Frame implements Schema {

    public ImageFrame(int format) {
        this.format = format;
    }

    // Loads the named image; image stays null when it cannot be loaded.
    public ImageFrame(Script name, int format) {
        this.format = format;
        StringBuffer path = new StringBuffer();
        for (int i = 0; name.chars[i] != 0; i++) {
            path.append((char) name.chars[i]);
        }
        try {
            this.image = Image.createImage(path.toString());
        } catch (Exception ex) {
            this.image = null;
        }
    }

    public int format;
    public short[] frames;
    // The encoded image bytes, kept only when the stream asks for it.
    public byte[] data;
    public short[] palette;
}
