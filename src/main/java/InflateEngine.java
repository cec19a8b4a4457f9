public class InflateEngine {
}
