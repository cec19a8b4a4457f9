/**
 * Gathers output in a byte array, either as whole bytes or as bits packed from the least
 * significant end of outBits, and hands it out in chunks. writeBits and flushBits emit packed bits
 * as little-endian byte pairs. writeToBuffer copies from readOffs and rewinds the array once it is
 * drained.
 */
class BitWriter {
	public byte[] buffer;
	public int bufLen;
	public int readOffs;
	public int outBits;
	public int outBitsCount;

	public BitWriter() {
		this(4096);
	}
	public BitWriter(int capacity) {
		buffer=new byte[capacity];
	}
	public final boolean empty() {
		return bufLen==0;
	}
	public final void flushBits() {
		if(outBitsCount>0) {
			buffer[bufLen++]=(byte)outBits;
			if(outBitsCount>8) {
				buffer[bufLen++]=(byte)(outBits>>>8);
			}
		}
		outBits=0;
		outBitsCount=0;
	}
	public final void writeShort(int value) {
		buffer[bufLen++]=(byte)value;
		buffer[bufLen++]=(byte)(value>>8);
	}
	public final void writeShortBigEndian(int value) {
		buffer[bufLen++]=(byte)(value>>8);
		buffer[bufLen++]=(byte)value;
	}
	public final void writeBits(int bits, int count) {
		outBits|=bits<<outBitsCount;
		outBitsCount+=count;
		if(outBitsCount>=16) {
			buffer[bufLen++]=(byte)outBits;
			buffer[bufLen++]=(byte)(outBits>>>8);
			outBits>>>=16;
			outBitsCount-=16;
		}
	}
	public final void writeBytes(byte[] src, int offset, int length) {
		System.arraycopy(src, offset, buffer, bufLen, length);
		bufLen+=length;
	}
	public final int writeToBuffer(byte[] dest, int offset, int length) {
		if(outBitsCount>=8) {
			buffer[bufLen++]=(byte)outBits;
			outBits>>>=8;
			outBitsCount-=8;
		}
		int avail=bufLen-readOffs;
		// When more is asked for than is left, only the rest is copied and both indices go back to
		// zero; e.g. bufLen 10, readOffs 4 and length 8 copy and return 6.
		if(length>avail) {
			System.arraycopy(buffer, readOffs, dest, offset, avail);
			readOffs=0;
			bufLen=0;
			return avail;
		}
		System.arraycopy(buffer, readOffs, dest, offset, length);
		readOffs+=length;
		return length;
	}
}
