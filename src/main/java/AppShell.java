public class AppShell {
}
