public class Fighter {
}
