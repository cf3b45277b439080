public class Pointer extends Item {
}
