public class Counter {
}
