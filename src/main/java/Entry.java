public class Entry {
}
