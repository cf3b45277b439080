public class Animator extends Item {
}
