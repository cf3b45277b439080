public class Panel extends ListContainer {
}
