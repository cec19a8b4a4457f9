// Stand-in for the mmpp backlight API (mmpp.media.BackLight): it keeps the light's state, the time asked for and when it changed, for tests.
package mmpp.media;

public class BackLight {
	public static int level; // 1 on, 0 off
	public static int duration; // as given to the last on()
	public static long setAt; // when level last changed

	public static void on(int duration) {
		BackLight.duration = duration;
		set(1);
	}

	public static void off() {
		set(0);
	}

	private static void set(int newLevel) {
		if (newLevel != level)
			setAt = System.currentTimeMillis();
		level = newLevel;
	}
}
