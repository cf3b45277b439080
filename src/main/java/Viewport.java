public class Viewport {
}
