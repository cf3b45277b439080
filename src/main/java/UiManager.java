public final class UiManager {
}
