public class Resource {
}
