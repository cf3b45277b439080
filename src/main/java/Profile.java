/**
 * Plain holder linking a profile to one GameStats instance under metrics.
 */
public class Profile {

    public GameStats metrics;
}
