/*
 * Walks an array front to back as a legacy Enumeration, with a cursor that only moves forward.
 */
import java.util.Enumeration;

public final class ArrayEnumeration implements Enumeration {

	public final Object[] items;
	public int position;
	public final int length;

	public ArrayEnumeration(Object[] items) {
		this.items = items;
		this.length = this.items.length;
		this.position = 0;
	}

	@Override
	public final boolean hasMoreElements() {
		return this.position < this.length;
	}

	@Override
	public final Object nextElement() {
		++this.position;
		// The cursor advances before the read, so it reads position - 1; past the end it returns
		// null and keeps counting.
		return this.position <= this.length ? this.items[this.position - 1] : null;
	}

}
