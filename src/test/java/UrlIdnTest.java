import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Rules the addresses rest on: a host with characters above 127 is sent as the Punycode of each
 * such label ("xn--"), with the user info and the port kept; escaped values come back as written.
 */
public class UrlIdnTest {
	@Test
	public void normalizeGivesThePunycodeOfAnInternationalHost() {
		assertEquals("http://xn--bcher-kva.example/a", Url.normalize("http://b\u00fccher.example/a"));
		assertEquals("http://u:p@xn--e1afmkfd.xn--p1ai:8080/", Url.normalize("http://u:p@\u043f\u0440\u0438\u043c\u0435\u0440.\u0440\u0444:8080/"));
	}

	/** A form value keeps its '+'; an escape cut off at the end is left as written; a four-byte UTF-8 escape gives a surrogate pair. */
	@Test
	public void escapedValuesComeBack() {
		assertEquals("a+b c", Url.decodeUrl(Url.encode("a+b c", true)));
		assertEquals("100%", Url.decode("100%", false, false));
		assertEquals("\uD83D\uDE00\u00e9", Url.decode("%F0%9F%98%80%C3%A9", false, false));
	}
}
