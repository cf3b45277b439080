public class Match {
}
