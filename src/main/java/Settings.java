/**
 * Widget carrying a practice flag and master volume; Session extends it.
 */
public class Settings extends Widget {

    public boolean practice;
    public int masterVolume;
}
