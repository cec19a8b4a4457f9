public class FileGuard {
}
