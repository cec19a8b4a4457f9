// Stand-in for the Nokia light API (com.nokia.mid.ui.DeviceControl): it keeps the light's level and when it changed, for tests.
package com.nokia.mid.ui;

public class DeviceControl {
	public static int light; // the light number last given
	public static int level; // 0 off, up to 100
	public static long setAt; // when level last changed

	public static void setLights(int num, int level) {
		light = num;
		if (level != DeviceControl.level)
			setAt = System.currentTimeMillis();
		DeviceControl.level = level;
	}
}
