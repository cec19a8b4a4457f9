// Stand-in for a sound card, for machines without one: a silent Java Sound mixer.
package com.stubs.sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A silent sound card for a machine that has none: MicroEmulator plays sampled sound through a Java
 * Sound Clip, and AudioSystem finds none without a device. This mixer (registered in
 * META-INF/services; both are in target/browser-sound.jar) gives Clips that play in real time into
 * nothing: start() sends START, and STOP follows when the data has played or on stop(), as a sound
 * card's Clip does.
 */
public class NullSoundDevice extends MixerProvider {
	private static final Mixer.Info INFO = new Mixer.Info("Null", "stubs", "A silent sound card", "1") {
	};
	private static final NullMixer MIXER = new NullMixer();

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {INFO};
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info == INFO) {
			return MIXER;
		}
		throw new IllegalArgumentException();
	}

	/** A line without controls. */
	abstract static class PlainLine implements Line {
		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException();
		}
	}

	static final class NullMixer extends PlainLine implements Mixer {
		private final Line.Info clipInfo = new Line.Info(Clip.class);

		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[] {clipInfo};
		}

		public Line.Info[] getTargetLineInfo() {
			return new Line.Info[0];
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return new Line.Info[0];
		}

		/** Clips of any PCM format. */
		public boolean isLineSupported(Line.Info info) {
			return info.getLineClass().isAssignableFrom(Clip.class);
		}

		public Line getLine(Line.Info info) throws LineUnavailableException {
			if (!isLineSupported(info)) {
				throw new IllegalArgumentException("not supported: " + info);
			}
			return new NullClip(clipInfo);
		}

		public int getMaxLines(Line.Info info) {
			return AudioSystem.NOT_SPECIFIED;
		}

		/**
		 * Always empty, even while clips are open, unlike a Java Sound mixer, which lists its open
		 * source lines.
		 */
		public Line[] getSourceLines() {
			return new Line[0];
		}

		public Line[] getTargetLines() {
			return new Line[0];
		}

		/**
		 * The call is ignored here, whereas Java Sound's Mixer.synchronize throws
		 * IllegalArgumentException for lines it cannot synchronize.
		 */
		public void synchronize(Line[] lines, boolean maintainSync) {
		}

		public void unsynchronize(Line[] lines) {
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}

		public Line.Info getLineInfo() {
			return new Line.Info(Mixer.class);
		}

		public void open() {
		}

		public void close() {
		}

		/**
		 * True even before open() and after close(), since both do nothing; a Java Sound line
		 * reports false until it is opened.
		 */
		public boolean isOpen() {
			return true;
		}

		/**
		 * The listener is dropped, so this mixer sends no OPEN or CLOSE events, unlike a Java
		 * Sound mixer.
		 */
		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}

	static final class NullClip extends PlainLine implements Clip {
		private final Line.Info info;
		private final Vector listeners = new Vector();
		private AudioFormat format;
		private byte[] data = new byte[0];
		private boolean open;
		private volatile boolean running;
		/** Frame position when playing last started or stopped, and the time it started. */
		private long startFrame;
		private long startTime;

		NullClip(Line.Info info) {
			this.info = info;
		}

		public void open(AudioFormat format, byte[] data, int offset, int length) {
			this.format = format;
			this.data = new byte[length];
			System.arraycopy(data, offset, this.data, 0, length);
			open = true;
			send(LineEvent.Type.OPEN);
		}

		public void open(AudioInputStream stream) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = stream.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			open(stream.getFormat(), out.toByteArray(), 0, out.size());
		}

		public void open() {
			open = true;
		}

		public synchronized void start() {
			if (running || !open) {
				return;
			}
			running = true;
			startTime = System.currentTimeMillis();
			send(LineEvent.Type.START);
			final long end = startTime + (getFrameLength() - startFrame) * 1000L / Math.max(1, (long) format.getFrameRate());
			Thread player = new Thread() {
				public void run() {
					try {
						while (running && System.currentTimeMillis() < end) {
							Thread.sleep(5);
						}
					} catch (InterruptedException e) {
					}
					synchronized (NullClip.this) {
						if (running) {
							running = false;
							// Playing to the end rewinds to frame 0 here, whereas a Java Sound
							// Clip stays at its end position until setFramePosition moves it.
							startFrame = 0;
							send(LineEvent.Type.STOP);
						}
					}
				}
			};
			player.setDaemon(true);
			player.start();
		}

		public synchronized void stop() {
			if (running) {
				startFrame = getLongFramePosition();
				running = false;
				send(LineEvent.Type.STOP);
			}
		}

		private void send(LineEvent.Type type) {
			LineEvent event = new LineEvent(this, type, getLongFramePosition());
			Object[] all = listeners.toArray();
			for (int i = 0; i < all.length; i++) {
				((LineListener) all[i]).update(event);
			}
		}

		public void close() {
			running = false;
			if (open) {
				open = false;
				send(LineEvent.Type.CLOSE);
			}
		}

		public int getFrameLength() {
			return format == null ? 0 : data.length / Math.max(1, format.getFrameSize());
		}

		public long getMicrosecondLength() {
			return format == null ? 0 : getFrameLength() * 1000000L / Math.max(1, (long) format.getFrameRate());
		}

		public long getLongFramePosition() {
			if (!running || format == null) {
				return startFrame;
			}
			return Math.min(getFrameLength(), startFrame + (System.currentTimeMillis() - startTime) * (long) format.getFrameRate() / 1000L);
		}

		public int getFramePosition() {
			return (int) getLongFramePosition();
		}

		public long getMicrosecondPosition() {
			return format == null ? 0 : getLongFramePosition() * 1000000L / Math.max(1, (long) format.getFrameRate());
		}

		public void setFramePosition(int frames) {
			startFrame = frames;
		}

		public void setMicrosecondPosition(long microseconds) {
			startFrame = format == null ? 0 : microseconds * (long) format.getFrameRate() / 1000000L;
		}

		public void setLoopPoints(int start, int end) {
		}

		/**
		 * The count and any loop points are ignored, so the clip plays once from its current
		 * position, whereas Clip.loop repeats count more times (without end for
		 * LOOP_CONTINUOUSLY).
		 */
		public void loop(int count) {
			start();
		}

		public void drain() {
			while (running) {
				Thread.yield();
			}
		}

		public void flush() {
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isActive() {
			return running;
		}

		public AudioFormat getFormat() {
			return format;
		}

		public int getBufferSize() {
			return data.length;
		}

		public int available() {
			return 0;
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}

		public Line.Info getLineInfo() {
			return info;
		}

		public boolean isOpen() {
			return open;
		}

		public void addLineListener(LineListener listener) {
			listeners.addElement(listener);
		}

		public void removeLineListener(LineListener listener) {
			listeners.removeElement(listener);
		}
	}
}
