public class Indicator {
}
