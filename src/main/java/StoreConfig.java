public class StoreConfig {
}
