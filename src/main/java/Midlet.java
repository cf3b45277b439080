public class Midlet {
}
