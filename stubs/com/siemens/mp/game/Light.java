// Stand-in for the Siemens game light API (com.siemens.mp.game.Light): it keeps the light's state and when it changed, for tests.
package com.siemens.mp.game;

public class Light {
	public static int level; // 1 on, 0 off
	public static long setAt; // when level last changed

	public static void setLightOn() {
		set(1);
	}

	public static void setLightOff() {
		set(0);
	}

	private static void set(int newLevel) {
		if (newLevel != level)
			setAt = System.currentTimeMillis();
		level = newLevel;
	}
}
