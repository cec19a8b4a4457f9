public class DeflateStream {
}
