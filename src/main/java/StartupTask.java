public class StartupTask {
}
