public class FightData {
}
