public class Listing {

    public boolean visible;
}
