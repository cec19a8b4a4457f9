public class TextEditor {
}
