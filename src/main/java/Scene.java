public class Scene extends Line {
}
