/**
 * Computes the standard reflected CRC-32 (polynomial 0xEDB88320) with a 256-entry lookup table
 * built once when the class loads; update calls chain across arrays, getValue reads the result
 * unsigned and reset starts a new checksum.
 */
public final class Crc32 {
    public static int[] crcTable;
    public int crc;

    static {
        int index = 0;
        crcTable = new int[256];
        do {
            int bit = 8;
            int value = index;
            while (--bit >= 0) {
                if ((value & 0x1) != 0) {
                    value = (value >>> 1) ^ 0xEDB88320;
                } else {
                    value >>>= 1;
                }
            }
            Crc32.crcTable[index] = value;
        } while (++index < 256);
    }

    public Crc32() {
        this.crc = 0;
    }

    public final long getValue() {
        return this.crc & 0xFFFFFFFFL;
    }

    public final void reset() {
        this.crc = 0;
    }

    public final void update(final byte[] data) {
        this.update(data, 0, data.length);
    }

    public final void update(final byte[] data, int offset, int length) {
        // The register is stored inverted between calls, so inverting on entry and again on exit
        // lets successive update calls continue one checksum.
        int value = ~this.crc;
        while (--length >= 0) {
            value = (value >>> 8 ^ Crc32.crcTable[0xFF & (value ^ data[offset++])]);
        }
        this.crc = ~value;
    }
}
