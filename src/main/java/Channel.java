public class Channel {
}
