import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/**
 * A WAV file picked in the file browser plays in the media player, drawn on the main canvas;
 * Right and Left play the folder's next and previous file, and the last plays to its end, where
 * MicroEmulator's player reports endOfMedia and the player closes; a download's completion sound set
 * to a file plays it the same way. MicroEmulator's players report the CLOSED state while they play,
 * which the program's playerStateQuirk, on by default there, is for; this machine has no sound card,
 * so the stand-in NullSoundDevice is the one they play into. A tone sequence cannot play:
 * MicroEmulator has no "device://tone" player, and the program says so.
 */
public class MediaPlayerTest {
	@Test
	public void wavsPickedInTheFileBrowserPlayWithTheirPanelToTheEnd() throws Exception {
		File dir = FileBrowsing.folder("media");
		wav(new File(dir, "a.wav"), 5000);
		wav(new File(dir, "b.wav"), 600);
		try {
			FileBrowsing.open("e", "media");
			FileBrowsing.focus("a.wav");
			Emulator.key(Emulator.FIRE);
			withPanel("a.wav");
			// Right plays the next file of the folder and Left the one before, each with its panel.
			Emulator.key(Emulator.RIGHT);
			withPanel("b.wav");
			Emulator.key(Emulator.LEFT);
			withPanel("a.wav");
			Emulator.key(Emulator.RIGHT);
			PlayerCanvas player = withPanel("b.wav");
			Vector events = playToTheEnd(player);
			assertTrue(events.toString(), events.contains("endOfMedia"));
			assertNull(player.player);
			assertFalse(MainCanvas.playerActive);
			assertSame(MainCanvas.instance, Emulator.display().getCurrent());
			Emulator.waitFor("the page's soft keys", new Emulator.Condition() {
				public boolean holds() {
					return MainCanvas.leftSlot == MainCanvas.MENU;
				}
			});
		} finally {
			TaskQueue.screen = null;
			PlayerCanvas.playlist = null;
			FileBrowsing.close();
		}
	}

	@Test
	public void completionSoundPlaysItsFileToItsEnd() throws Exception {
		File dir = FileBrowsing.folder("sound");
		wav(new File(dir, "done.wav"), 300);
		TaskQueue.soundType = 4;
		TaskQueue.successSoundPath = "e/sound/done.wav";
		try {
			TaskQueue.onTaskDone(TaskQueue.alertEvent, false, true);
			PlayerCanvas sound = TaskQueue.screen;
			assertEquals("file:///e/sound/done.wav", sound.url);
			assertTrue(playToTheEnd(sound).contains("endOfMedia"));
			assertFalse(MainCanvas.playerActive);
		} finally {
			TaskQueue.soundType = 0;
			TaskQueue.screen = null;
		}
	}

	@Test
	public void toneSequenceTheEmulatorCannotPlayIsReported() throws Exception {
		Emulator.start();
		TaskQueue.soundType = 2;
		try {
			PlayerCanvas.playSound(true);
			Emulator.waitFor("the message", new Emulator.Condition() {
				public boolean holds() throws Exception {
					return Emulator.message() != null;
				}
			});
			assertTrue(Emulator.message(), Emulator.message().startsWith(Core.getText(743) + "\n" + Core.getText(745)));
			assertNull(TaskQueue.screen.player);
		} finally {
			TaskQueue.soundType = 0;
			TaskQueue.screen = null;
			Emulator.key(Emulator.FIRE);
		}
	}

	/** The player of the file once it plays, with its panel still shown half a second later. */
	private static PlayerCanvas withPanel(final String name) throws Exception {
		Emulator.waitFor(name + " playing", new Emulator.Condition() {
			public boolean holds() {
				return name.equals(TaskQueue.screen.fileName) && TaskQueue.screen.player != null && MainCanvas.playerActive;
			}
		});
		Thread.sleep(500);
		assertTrue(name, MainCanvas.playerActive);
		return TaskQueue.screen;
	}

	/** The events of the player from its start until it has closed. */
	private static Vector playToTheEnd(final PlayerCanvas canvas) throws Exception {
		Emulator.waitFor("the player", new Emulator.Condition() {
			public boolean holds() {
				return canvas.player != null;
			}
		});
		final Vector events = new Vector();
		canvas.player.addPlayerListener(new PlayerListener() {
			public void playerUpdate(Player player, String event, Object data) {
				events.addElement(event);
			}
		});
		assertTrue(canvas.interactive == MainCanvas.playerActive);
		Emulator.waitFor("the end of the sound", new Emulator.Condition() {
			public boolean holds() {
				return canvas.player == null && canvas.done;
			}
		});
		return events;
	}

	private static void wav(File file, int ms) throws Exception {
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		byte[] pcm = new byte[16 * ms];
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2), AudioFileFormat.Type.WAVE, file);
	}
}
