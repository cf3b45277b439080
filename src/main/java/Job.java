public class Job {
}
