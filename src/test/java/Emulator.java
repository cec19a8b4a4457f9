import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the program once per test JVM the way its users start it, as a MIDlet in MicroEmulator
 * (headless, with the JSR-75 file system), and drives it through the emulator's display.
 */
final class Emulator {
	/** Key codes of MicroEmulator's default device. */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static boolean started;

	interface Condition {
		boolean holds() throws Exception;
	}

	static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		System.setProperty("java.awt.headless", "true");
		// The windowed emulator gives the program this system property; the headless one does not.
		if (System.getProperty("microedition.profiles") == null) {
			System.setProperty("microedition.profiles", "MIDP-2.0");
		}
		org.microemu.app.Headless.main(new String[] {"--rms", System.getProperty("emulator.rms", "memory"), "--appclassloader", "system",
				"--impl", "org.microemu.cldc.file.FileSystem", "Browser"});
		waitFor("the first page", new Condition() {
			public boolean holds() {
				return MainCanvas.ready && MainCanvas.instance.currentPage != null && !Core.loading;
			}
		});
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void key(int code) throws Exception {
		display().keyPressed(code);
		display().keyReleased(code);
		settle();
	}

	static void digits(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			key(keys.charAt(i));
		}
	}

	static void tap(int x, int y) throws Exception {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		settle();
	}

	/** Lets the canvas's own threads and the event queue catch up. */
	static void settle() throws Exception {
		Thread.sleep(150);
		display().serviceRepaints();
	}

	static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** The canvas painted as the screen shows it: ARGB, row by row. */
	static int[] screen() {
		int w = MainCanvas.screenWidth;
		int h = MainCanvas.screenHeight;
		Image image = Image.createImage(w, h);
		MainCanvas.instance.paint(image.getGraphics());
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, 0, 0, w, h);
		return pixels;
	}

	/** The phone pauses the MIDlet (a call comes in): pauseApp, and its screen is hidden. */
	static void pause() throws Exception {
		MIDletBridge.getMIDletAccess().pauseApp();
		MainCanvas.instance.hideNotify();
		settle();
	}

	/** The phone resumes the MIDlet: startApp, and its screen is shown again. */
	static void resume() throws Exception {
		MIDletBridge.getMIDletAccess().startApp();
		MainCanvas.instance.showNotify();
		settle();
	}

	/** Picks the entry of the menu shown whose key is key ("menu:41474", "45082"...): down to it, then fire. */
	static void pick(String key) throws Exception {
		PageContent menu = MainCanvas.instance.currentPage.currentContent;
		int index = -1;
		for (int i = 0; i < menu.links.size(); i++) {
			if (key.equals(((EventData) menu.links.elementAt(i)).key)) {
				index = i;
			}
		}
		if (index < 0) {
			throw new AssertionError("no entry " + key + " in the menu shown");
		}
		for (int n = 0; menu.focusedLink != index && n < 100; n++) {
			key(menu.focusedLink < index ? DOWN : UP);
		}
		key(FIRE);
	}

	/** Opens the menu with the menu key and picks its entries in turn: submenus ("menu:41473"), then the command. */
	static void menu(String... keys) throws Exception {
		key(SOFT_LEFT);
		for (int i = 0; i < keys.length; i++) {
			pick(keys[i]);
		}
	}

	/** Types text into the text box shown and answers OK. */
	static void answer(String text) throws Exception {
		TextBox box = (TextBox) display().getCurrent();
		box.setString(text);
		display().commandAction(MainCanvas.commands[MainCanvas.SELECT], box);
		settle();
	}

	/** The message shown, null when none is. */
	static String message() throws Exception {
		return (String) field("messageText");
	}

	/** The question shown, null when none is. */
	static String question() throws Exception {
		return (String) field("question");
	}

	/** Waits for the question and answers yes with the left soft key. */
	static void confirm() throws Exception {
		waitFor("the question", new Condition() {
			public boolean holds() throws Exception {
				return question() != null;
			}
		});
		key(SOFT_LEFT);
	}

	private static Object field(String name) throws Exception {
		java.lang.reflect.Field field = MainCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(MainCanvas.instance);
	}

	static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** Taps the middle of the tab strip's slot (index LayerStack.stacks.length: the new-tab slot). */
	static void tapTab(int index) throws Exception {
		int[] range = (int[]) LayerStack.ranges[index];
		tap(MainCanvas.screenWidth - 2, (range[0] + range[1]) >> 1);
	}

	/**
	 * Runs the static method in a new JVM that starts the program afresh, its record stores kept in
	 * files under home, so that a second run sees what the first one saved.
	 */
	static void runInNewProgram(Class<?> owner, String method, java.io.File home) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.awt.headless=true", "-Duser.home=" + home, "-Demulator.rms=file",
				"-cp", System.getProperty("java.class.path"), "Emulator", owner.getName(), method);
		builder.redirectErrorStream(true);
		Process process = builder.start();
		byte[] output = readAll(process.getInputStream());
		if (process.waitFor() != 0) {
			throw new AssertionError(method + " failed in a new program:\n" + new String(output));
		}
	}

	/** The new JVM of runInNewProgram. */
	public static void main(String[] args) {
		int status = 0;
		try {
			// The owner class is initialised before the start, so that it can watch the start.
			Class<?> owner = Class.forName(args[0]);
			start();
			owner.getDeclaredMethod(args[1]).invoke(null);
		} catch (Throwable e) {
			(e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e).printStackTrace();
			status = 1;
		}
		Runtime.getRuntime().halt(status);
	}
}
