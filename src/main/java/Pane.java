public class Pane {
}
