public class DocSettings {
}
