public class Metrics {
}
