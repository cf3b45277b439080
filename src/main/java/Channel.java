import javax.microedition.media.MediaException;

public class Channel {

    // Starts the clip at the stored position plus offset (ms); loops 0 plays it once, -1 forever.
    public void play(int offset, int loops) {
        try {
            clip.setMediaTime((long) (position + offset) * 1000L);
            if (loops != 0) {
                clip.setLoopCount(loops);
            }
            clip.start();
        } catch (MediaException e) {
        }
    }

    public boolean enabled;
    public int position;
    public javax.microedition.media.Player clip;
}
