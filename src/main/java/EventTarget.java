public class EventTarget {
}
