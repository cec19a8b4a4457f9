import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class TextReaderTest {
	@Test
	public void readsUtf8LinesWithEveryLineEnd() throws Exception {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 3000; ++i) {
			text.append("\u0430b\u20ac");
		}
		String line = text.toString();
		byte[] data = (line + "\r\nx\ry\n\nz").getBytes("UTF-8");
		BufferedLineReader reader = new BufferedLineReader(new Utf8InputStreamReader(new ByteArrayInputStream(data)));
		assertEquals(line, reader.readLine());
		assertEquals("x", reader.readLine());
		assertEquals("y", reader.readLine());
		assertEquals("", reader.readLine());
		assertEquals("z", reader.readLine());
		assertNull(reader.readLine());
	}
}
