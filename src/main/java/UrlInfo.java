public class UrlInfo {
}
