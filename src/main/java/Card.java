public class Card {
}
