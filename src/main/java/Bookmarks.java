public class Bookmarks {
}
