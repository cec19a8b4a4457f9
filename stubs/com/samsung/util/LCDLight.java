// Stand-in for the Samsung backlight API (com.samsung.util.LCDLight): it keeps the light's state, the time asked for and when it changed, for tests.
package com.samsung.util;

import com.stubs.light.LightLevel;

public class LCDLight {
	public static final LightLevel light = new LightLevel();
	public static int duration; // as given to the last on()

	public static boolean isSupported() {
		return true;
	}

	public static void on(int duration) {
		LCDLight.duration = duration;
		light.set(1);
	}

	public static void off() {
		light.set(0);
	}
}
