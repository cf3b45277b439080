public class Profile {

    public Metrics2 metrics;
}
