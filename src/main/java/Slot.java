public class Slot extends Session {
}
