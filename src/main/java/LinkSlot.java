public class LinkSlot {
}
