public class Record extends Line {
}
