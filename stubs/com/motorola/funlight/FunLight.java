// Stand-in for the Motorola FunLight API (com.motorola.funlight): it keeps each region's colour for tests.
package com.motorola.funlight;

import java.util.Hashtable;

public class FunLight {
	public static boolean controlled;
	public static Hashtable regions = new Hashtable();

	/**
	 * Takes the lights for this program; always granted here.
	 */
	public static boolean getControl() {
		controlled = true;
		return true;
	}

	/**
	 * The same Region for the same id each time.
	 */
	public static synchronized Region getRegion(int id) {
		Integer key = new Integer(id);
		Region region = (Region) regions.get(key);
		if (region == null) {
			region = new Region(id);
			regions.put(key, region);
		}
		return region;
	}
}
