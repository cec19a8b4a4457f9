// Stand-in for the mmpp backlight API (mmpp.media.BackLight): it keeps the light's state, the time asked for and when it changed, for tests.
package mmpp.media;

import com.stubs.light.LightLevel;

public class BackLight {
	public static final LightLevel light = new LightLevel();
	public static int duration; // as given to the last on()

	public static void on(int duration) {
		BackLight.duration = duration;
		light.set(1);
	}

	public static void off() {
		light.set(0);
	}
}
