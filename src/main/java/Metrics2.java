public class Metrics2 {
}
