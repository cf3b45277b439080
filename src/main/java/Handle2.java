public class Handle2 {
}
