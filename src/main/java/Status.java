public class Status {
}
