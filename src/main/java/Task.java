public class Task extends Script {
}
