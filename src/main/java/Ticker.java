public class Ticker {
}
