public class Persistence {
}
