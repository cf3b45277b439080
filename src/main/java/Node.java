public class Node extends Item {
}
