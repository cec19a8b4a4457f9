public class PageHandler {
}
