public class InputBox {
}
