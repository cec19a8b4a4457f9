public class Page2 {
}
