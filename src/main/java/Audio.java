public class Audio {
}
