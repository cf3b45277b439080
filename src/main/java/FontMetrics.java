public class FontMetrics {
}
