public class EventData {
}
