/*
 * Steps an integer counter through a list of inclusive ranges, each an int[2] of low and high held
 * in a Vector, and formats the current value as a character or as a zero-padded number. advance
 * and reset move the value through clampToRanges, which assumes the ranges are in ascending order.
 * hasNext reports whether one more step would change the value.
 */
import java.util.Vector;

public final class RangeCounter {
    public final int padWidth;
    public final boolean asChar;
    public final boolean lowerCase;
    public int value;
    public final Vector ranges;
    public RangeCounter next;
    
    public RangeCounter(final Vector ranges, final int padWidth, final boolean asChar, final boolean lowerCase) {
        this.ranges = ranges;
        this.padWidth = padWidth;
        this.asChar = asChar;
        this.lowerCase = lowerCase;
        // Starts below every range, so the first advance lands on the first range's low end.
        this.value = Integer.MIN_VALUE;
    }
    
    public final int advance() {
        ++this.value;
        this.value = clampToRanges(this.value);
        return this.value;
    }
    
    public final void reset() {
        this.value = Integer.MIN_VALUE;
        this.advance();
    }
    
    public final boolean hasNext() {
        // This turns false at the top of the last range, where clampToRanges clamps value + 1 back
        // to value.
        return clampToRanges(1 + this.value) != this.value;
    }
    
    @Override
    public final String toString() {
        String s;
        if (this.asChar) {
            s = String.valueOf((char)this.value);
            if (this.lowerCase) {
                s = s.toLowerCase();
            }
        }
        else {
            s = String.valueOf(this.value);
            if (this.padWidth != -1) {
                final int n = this.padWidth - s.length();
                if (n > 0) {
                    // padWidth minus the length must not exceed 10, the length of the zero string;
                    // e.g. 42 at width 5 gives 00042.
                    s = new StringBuffer().append("0000000000".substring(0, n)).append(s).toString();
                }
            }
        }
        return s;
    }
    
    /**
     * With ranges [1,3] and [7,9], 4 passes the first range and is raised to 7, 10 is lowered to
     * 9, and 2 stays; with an empty list v comes back unchanged.
     */
    private int clampToRanges(int v) {
        for (int i = 0; i < this.ranges.size(); ++i) {
            final int[] array = (int[])this.ranges.elementAt(i);
            if (v >= array[0] && v <= array[1]) {
                break;
            }
            if (v < array[0]) {
                v = array[0];
                break;
            }
            if (v > array[1] && i == -1 + this.ranges.size()) {
                v = array[1];
                break;
            }
        }
        return v;
    }
}
