public class Effect extends Line {
}
