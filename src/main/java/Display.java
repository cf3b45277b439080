public class Display {
}
