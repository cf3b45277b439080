public class MoreGamesPage {
}
