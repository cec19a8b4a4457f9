public class MainCanvas {
}
