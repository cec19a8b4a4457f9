import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A link's address is sent by SMS from the link menu to a number typed at the prompt; it
 * lands in the stand-in's outbox and the success message shows. A number with no digit fails.
 */
public class SmsSendTest {
	private static final File OUTBOX = org.microemu.cldc.sms.Connection.outbox();

	@Test
	public void linkAddressSentBySms() throws Exception {
		LinksPage.open();
		try {
			Emulator.key(Emulator.DOWN);
			Emulator.menu("menu:41476", "menu:41490", String.valueOf(MainCanvas.SMS_LINK));
			int before = files();
			Emulator.answer("+1 555 0100");
			Emulator.waitFor("the message", new Emulator.Condition() {
				public boolean holds() throws Exception {
					return Emulator.message() != null;
				}
			});
			assertEquals(Core.getText(71), Emulator.message());
			assertEquals(before + 1, files());
			File sent = newest();
			assertTrue(sent.getName(), sent.getName().endsWith("-+15550100.txt"));
			assertEquals(LinksPage.base() + "/l1", new String(Files.readAllBytes(sent.toPath()), "UTF-8"));
			Emulator.key(Emulator.FIRE);
		} finally {
			LinksPage.close();
		}
	}

	/** An address with no digit has no number to send to: the error message, and nothing sent. */
	@Test
	public void noDigitsFails() throws Exception {
		Emulator.start();
		int before = files();
		SmsSender sender = new SmsSender("(call me)", "text");
		assertEquals("sms://", sender.url);
		sender.run();
		assertEquals(Core.getText(55), Emulator.message());
		assertEquals(before, files());
		Emulator.key(Emulator.FIRE);
	}

	/** A plus is kept only in front of the number. */
	@Test
	public void plusKeptOnlyInFront() {
		assertEquals("sms://123", new SmsSender("1+2+3", "t").url);
	}

	private static int files() {
		File[] list = OUTBOX.listFiles();
		return list == null ? 0 : list.length;
	}

	private static File newest() {
		File newest = null;
		for (File f : OUTBOX.listFiles()) {
			if (newest == null || f.lastModified() >= newest.lastModified()) {
				newest = f;
			}
		}
		return newest;
	}
}
