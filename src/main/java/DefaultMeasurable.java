public class DefaultMeasurable extends Measurable {
}
