public class Attempt {
}
