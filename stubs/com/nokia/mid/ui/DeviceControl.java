// Stand-in for the Nokia light API (com.nokia.mid.ui.DeviceControl): it keeps the light's level and when it changed, for tests.
package com.nokia.mid.ui;

import com.stubs.light.LightLevel;

public class DeviceControl {
	public static int lightNumber; // the light number last given
	public static final LightLevel light = new LightLevel();

	public static void setLights(int num, int level) {
		lightNumber = num;
		light.set(level);
	}
}
