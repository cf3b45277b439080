public class Listing {
}
