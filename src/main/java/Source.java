public class Source extends Item {
}
