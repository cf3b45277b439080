public class EntryList {
}
