import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A rule the addresses rest on: a host with characters above 127 is sent as the Punycode of each
 * such label ("xn--"), with the user info and the port kept.
 */
public class UrlIdnTest {
	@Test
	public void normalizeGivesThePunycodeOfAnInternationalHost() {
		assertEquals("http://xn--bcher-kva.example/a", Url.normalize("http://b\u00fccher.example/a"));
		assertEquals("http://u:p@xn--e1afmkfd.xn--p1ai:8080/", Url.normalize("http://u:p@\u043f\u0440\u0438\u043c\u0435\u0440.\u0440\u0444:8080/"));
	}
}
