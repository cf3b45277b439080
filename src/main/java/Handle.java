public class Handle {
}
