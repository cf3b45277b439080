public class Options {
}
