public class Sound {
}
