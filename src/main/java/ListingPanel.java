public class ListingPanel extends Panel {
}
