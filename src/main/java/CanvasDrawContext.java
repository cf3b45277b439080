public class CanvasDrawContext extends DrawContext {
}
