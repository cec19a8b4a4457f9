public class Core {
}
