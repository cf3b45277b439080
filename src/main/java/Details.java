public class Details {

    public TextBuffer info;
}
