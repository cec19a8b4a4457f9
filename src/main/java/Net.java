public class Net {
}
