public class DependencyTable {
}
