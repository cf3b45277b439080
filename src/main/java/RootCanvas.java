public class RootCanvas {
}
