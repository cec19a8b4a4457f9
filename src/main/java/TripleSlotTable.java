/**
 * Stores key, value and extra triples in three parallel 20-slot arrays, filling the
 * highest-indexed free slot first.
 */
public final class TripleSlotTable {

	public final Object[] keys = new Object[20];
	public final Object[] values = new Object[20];
	public final Object[] extras = new Object[20];

	public TripleSlotTable() {
		this(20);
	}

	public TripleSlotTable(int capacity) {
	}

	public final void put(Object key, Object value, Object extra) {
		if (key != null) {
			int slot = this.keys.length;

			do {
				--slot;
				if (slot < 0) {
					slot = -1;
					break;
				}
			} while (this.keys[slot] != null);

			// no free slot: overwrite a random one
			if (slot == -1) {
				// Masking clears the sign bit, keeping the remainder within 0..19.
				slot = (Integer.MAX_VALUE & Core.random.nextInt()) % this.keys.length;
			}

			this.keys[slot] = key;
			this.values[slot] = value;
			this.extras[slot] = extra;
		}
	}

}
