public class MediaFiles {
}
