public class Scoreboard {
}
