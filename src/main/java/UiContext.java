public class UiContext {
}
