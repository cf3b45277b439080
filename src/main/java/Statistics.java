public class Statistics {
}
