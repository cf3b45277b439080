public class Command {
}
