public class Stage extends Item {
}
