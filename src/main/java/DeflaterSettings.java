public class DeflaterSettings {
}
