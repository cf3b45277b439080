public class PaletteData {
}
