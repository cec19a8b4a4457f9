public class AuthorityEncoder {
}
