public class Container2 extends Line {
}
