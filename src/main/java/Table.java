public class Table {
}
