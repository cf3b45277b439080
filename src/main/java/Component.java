public class Component extends Item {
}
