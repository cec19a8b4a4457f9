public class Session {
}
