public class Descriptor {
}
