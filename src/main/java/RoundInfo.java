public class RoundInfo {
}
