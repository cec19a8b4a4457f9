// Stand-in for the Motorola backlight API (com.motorola.multimedia.Lighting): it keeps the light's state and when it changed, for tests.
package com.motorola.multimedia;

public class Lighting {
	public static int level; // 1 on, 0 off
	public static long setAt; // when level last changed

	public static void backlightOn() {
		set(1);
	}

	public static void backlightOff() {
		set(0);
	}

	private static void set(int newLevel) {
		if (newLevel != level)
			setAt = System.currentTimeMillis();
		level = newLevel;
	}
}
