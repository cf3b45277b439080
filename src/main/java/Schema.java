public class Schema {
}
