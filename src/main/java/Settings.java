public class Settings extends Widget {
}
