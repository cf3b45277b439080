public final class Toolkit {
}
