public class ArchiveException extends java.io.IOException {
}
