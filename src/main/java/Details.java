public class Details {
}
