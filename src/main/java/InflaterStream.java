public class InflaterStream {
}
