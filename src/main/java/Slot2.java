public class Slot2 extends Actor {
}
