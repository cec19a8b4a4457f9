public class Protocol {
}
