// Stand-in for one light region of the Motorola FunLight API (com.motorola.funlight.Region): it keeps its colour and when it changed, for tests.
package com.motorola.funlight;

public class Region {
	public final int id;
	public int color;
	public long setAt; // when color last changed

	public Region(int id) {
		this.id = id;
	}

	public void setColor(int color) {
		if (color != this.color)
			setAt = System.currentTimeMillis();
		this.color = color;
	}
}
