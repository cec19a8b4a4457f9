public class ProgressState {
}
