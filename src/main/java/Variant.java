public class Variant {
}
