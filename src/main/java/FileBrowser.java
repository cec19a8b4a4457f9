public class FileBrowser {
}
