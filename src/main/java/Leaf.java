public class Leaf extends Tree {
}
