// Stand-in for the Siemens display light calls (com.siemens.mp.lcdui.Graphics): it keeps the light's state and when it changed, for tests.
package com.siemens.mp.lcdui;

import com.stubs.light.LightLevel;

public class Graphics {
	public static final LightLevel light = new LightLevel();

	public static void setLightOn() {
		light.set(1);
	}

	public static void setLightOff() {
		light.set(0);
	}
}
