public class Measurable extends Line {
}
