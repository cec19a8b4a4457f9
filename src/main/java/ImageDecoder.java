public class ImageDecoder {
}
