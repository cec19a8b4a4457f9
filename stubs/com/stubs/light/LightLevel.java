// Stand-in part shared by the vendor light stand-ins: the level last set and when it changed, for tests.
package com.stubs.light;

public class LightLevel {
	public int level; // 0 off; 1 on, or up to 100 where the API takes a level
	public long setAt; // when level last changed

	public void set(int newLevel) {
		if (newLevel != level)
			setAt = System.currentTimeMillis();
		level = newLevel;
	}
}
