// Stand-in for the Samsung backlight API (com.samsung.util.LCDLight): it keeps the light's state, the time asked for and when it changed, for tests.
package com.samsung.util;

public class LCDLight {
	public static int level; // 1 on, 0 off
	public static int duration; // as given to the last on()
	public static long setAt; // when level last changed

	public static boolean isSupported() {
		return true;
	}

	public static void on(int duration) {
		LCDLight.duration = duration;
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
