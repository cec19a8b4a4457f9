import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Job 23: a link's address is sent by SMS from the link menu to a number typed at the prompt; it
 * lands in the stand-in's outbox and the success message shows. A number with no digit fails.
 */
public class SmsSendTest {
	private static final File OUTBOX = org.microemu.cldc.sms.Connection.outbox();

	@Test
	public void linkAddressSentBySms() throws Exception {
		Emulator.start();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				byte[] body = "<html><head><title>Links</title></head><body><a href=\"/next.html\">Next</a></body></html>".getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/html");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		final BrowserPage page = MainCanvas.instance.currentPage;
		try {
			page.loadUrl(base + "/", null, null);
			Emulator.waitFor("the page", new Emulator.Condition() {
				public boolean holds() {
					return page.activePage == null && page.currentPage2.links.size() == 1;
				}
			});
			Emulator.key(Emulator.DOWN);
			// The page submenu lists the link menu while a link is focused; its third entry sends by SMS.
			MainCanvas.executeCommand(41490);
			for (int i = 0; i < 10 && !String.valueOf(MainCanvas.SMS_LINK).equals(focusedKey()); i++) {
				Emulator.key(Emulator.DOWN);
			}
			Emulator.key(Emulator.FIRE);
			final TextBox box = (TextBox) Emulator.display().getCurrent();
			int before = files();
			box.setString("+1 555 0100");
			Emulator.display().commandAction(MainCanvas.commands[MainCanvas.SELECT], box);
			Emulator.waitFor("the message", new Emulator.Condition() {
				public boolean holds() throws Exception {
					return message() != null;
				}
			});
			assertEquals(Core.getText(71), message());
			assertEquals(before + 1, files());
			File sent = newest();
			assertTrue(sent.getName(), sent.getName().endsWith("-+15550100.txt"));
			assertEquals(base + "/next.html", new String(Files.readAllBytes(sent.toPath()), "UTF-8"));
			Emulator.key(Emulator.FIRE);
		} finally {
			server.stop(0);
			if (page.canMove(-1)) {
				Emulator.key(Emulator.SOFT_RIGHT);
			}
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
		assertEquals(Core.getText(55), message());
		assertEquals(before, files());
		Emulator.key(Emulator.FIRE);
	}

	/** Only the digits of the number are kept, with a plus only in front. */
	@Test
	public void numberKeepsDigitsAndLeadingPlus() {
		assertEquals("sms://+79123456789", new SmsSender("+7 (912) 345-67-89", "t").url);
		assertEquals("sms://123", new SmsSender("1+2+3", "t").url);
	}

	private static String focusedKey() {
		Page2 menu = MainCanvas.instance.currentPage.currentPage2;
		return menu.focusedLink < 0 ? null : Core.decodeLabel(((EventData) menu.links.elementAt(menu.focusedLink)).key);
	}

	private static String message() throws Exception {
		java.lang.reflect.Field field = MainCanvas.class.getDeclaredField("messageText");
		field.setAccessible(true);
		return (String) field.get(MainCanvas.instance);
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
