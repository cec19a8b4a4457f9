// Stand-in for the Siemens game light API (com.siemens.mp.game.Light): it keeps the light's state and when it changed, for tests.
package com.siemens.mp.game;

import com.stubs.light.LightLevel;

public class Light {
	public static final LightLevel light = new LightLevel();

	public static void setLightOn() {
		light.set(1);
	}

	public static void setLightOff() {
		light.set(0);
	}
}
