public class Participant {
}
