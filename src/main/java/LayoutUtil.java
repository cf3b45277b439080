public final class LayoutUtil {
}
