// Stand-in for the Motorola backlight API (com.motorola.multimedia.Lighting): it keeps the light's state and when it changed, for tests.
package com.motorola.multimedia;

import com.stubs.light.LightLevel;

public class Lighting {
	public static final LightLevel light = new LightLevel();

	public static void backlightOn() {
		light.set(1);
	}

	public static void backlightOff() {
		light.set(0);
	}
}
