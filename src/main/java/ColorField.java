public class ColorField {
}
