public class Script {
}
