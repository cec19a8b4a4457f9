public class PathTree {
}
