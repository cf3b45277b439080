public class ListContainer extends Container {
}
