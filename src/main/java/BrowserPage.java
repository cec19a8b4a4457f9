public class BrowserPage {
}
