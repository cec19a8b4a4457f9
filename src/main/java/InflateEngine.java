import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Inflate (RFC 1951): stored, fixed and dynamic Huffman blocks, raw or with the zlib header and
 * Adler-32 trailer (RFC 1950). Input comes from appendData or, under InflaterStream, from source.
 * Output is pulled with inflate; a 32 KiB window holds the history that matches copy from.
 */
public class InflateEngine {
	static final int HEADER=0, BLOCK=1, STORED=2, HUFFMAN=3, DONE=4;
	static final int[] LENGTH_BASE={3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
	static final int[] LENGTH_EXTRA={0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
	static final int[] DIST_BASE={1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
	static final int[] DIST_EXTRA={0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
	static final int[] CODE_LENGTH_ORDER={16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
	// the code lengths of the fixed Huffman codes, and their decoding tables
	static final int[] FIXED_LIT_LEN=new int[288], FIXED_DIST_LEN=new int[30];
	static final short[] FIXED_LIT_COUNT=new short[16], FIXED_LIT_SYMBOL=new short[288], FIXED_DIST_COUNT=new short[16], FIXED_DIST_SYMBOL=new short[30];

	static {
		for(int i=0; i<288; i++) FIXED_LIT_LEN[i]=i<144?8:(i<256?9:(i<280?7:8));
		for(int i=0; i<30; i++) FIXED_DIST_LEN[i]=5;
		build(FIXED_LIT_COUNT, FIXED_LIT_SYMBOL, FIXED_LIT_LEN, 0, 288);
		build(FIXED_DIST_COUNT, FIXED_DIST_SYMBOL, FIXED_DIST_LEN, 0, 30);
	}

	public boolean noWrap;
	// in mode 0 of the buffer constructor a zlib header is taken when the data starts with one
	public boolean detectWrap;
	public InputStream source;
	public byte[] input;
	public int inPos;
	public int inEnd;
	public int bitBuf;
	public int bitCount;
	public byte[] output;
	public byte[] window=new byte[32768];
	public int position;
	public int state;
	public boolean lastBlock;
	public int storedLeft;
	public int pendingLiteral=-1;
	public int copyLength;
	public int copyDistance;
	public short[] litCount, litSymbol, distCount, distSymbol;
	public AdlerChecksum adler;

	public InflateEngine(boolean noWrap) {
		this.noWrap=noWrap;
	}

	/**
	 * Inflates into out: inflate(null, off, len) fills out from off. Mode 0 reads a zlib header
	 * when the data starts with one and raw deflate otherwise.
	 */
	public InflateEngine(byte[] out, byte mode) {
		output=out;
		noWrap=true;
		detectWrap=mode==0;
	}

	public final int getPosition() {
		return position;
	}

	public final void appendData(byte[] data, int off, int len) {
		int left=inEnd-inPos;
		byte[] joined=new byte[left+len];
		if(left>0) System.arraycopy(input, inPos, joined, 0, left);
		System.arraycopy(data, off, joined, left, len);
		input=joined;
		inPos=0;
		inEnd=joined.length;
	}

	/**
	 * Produces up to len bytes into dest (into the constructor's buffer when dest is null). Returns
	 * the count, or -1 once the stream has ended.
	 */
	public final int inflate(byte[] dest, int off, int len) throws IOException {
		if(dest==null) dest=output;
		int n=0, summed=0;
		while(n<len) {
			int b;
			if(copyLength>0) {
				b=window[(position-copyDistance)&32767];
				copyLength--;
			} else if(pendingLiteral>=0) {
				b=pendingLiteral;
				pendingLiteral=-1;
			} else {
				// the trailer check at the end needs every byte produced so far in the sum
				if(adler!=null&&state==BLOCK&&n>summed) {
					adler.update(dest, off+summed, n-summed);
					summed=n;
				}
				if(!step()) break;
				continue;
			}
			window[position&32767]=(byte)b;
			position++;
			dest[off+n++]=(byte)b;
		}
		if(adler!=null&&n>summed) adler.update(dest, off+summed, n-summed);
		if(n==0&&len>0&&state==DONE) return -1;
		return n;
	}

	/**
	 * Reads ahead until output is pending or the stream has ended, and tells whether it ended.
	 */
	public final boolean finished() throws IOException {
		while(copyLength==0&&pendingLiteral<0&&state!=DONE) step();
		return copyLength==0&&pendingLiteral<0&&state==DONE;
	}

	/**
	 * One step of decoding: a header, a stored byte, or one Huffman symbol. False at the end.
	 */
	private boolean step() throws IOException {
		switch(state) {
			case HEADER:
				if(detectWrap) {
					noWrap=!zlibHeaderFollows();
				}
				if(!noWrap) {
					if(!isZlibHeader(bits(8), bits(8))) throw new IOException("Not a zlib stream");
					adler=new AdlerChecksum();
				}
				state=BLOCK;
				return true;
			case BLOCK:
				if(lastBlock) {
					if(!noWrap) {
						bitBuf>>>=bitCount&7;
						bitCount-=bitCount&7;
						long expected=((long)bits(8)<<24)|(bits(8)<<16)|(bits(8)<<8)|bits(8);
						if(expected!=adler.getChecksum()) throw new IOException("Adler-32 mismatch");
					}
					state=DONE;
					return false;
				}
				lastBlock=bits(1)==1;
				int type=bits(2);
				if(type==0) {
					bitBuf>>>=bitCount&7;
					bitCount-=bitCount&7;
					int len=bits(16);
					if((bits(16)^0xFFFF)!=len) throw new IOException("Bad stored block length");
					storedLeft=len;
					state=STORED;
				} else if(type==1) {
					litCount=FIXED_LIT_COUNT;
					litSymbol=FIXED_LIT_SYMBOL;
					distCount=FIXED_DIST_COUNT;
					distSymbol=FIXED_DIST_SYMBOL;
					state=HUFFMAN;
				} else if(type==2) {
					readDynamicTables();
					state=HUFFMAN;
				} else throw new IOException("Bad block type");
				return true;
			case STORED:
				if(storedLeft==0) {
					state=BLOCK;
				} else {
					pendingLiteral=bits(8);
					storedLeft--;
				}
				return true;
			case HUFFMAN:
				int symbol=decode(litCount, litSymbol);
				if(symbol<256) {
					pendingLiteral=symbol;
				} else if(symbol==256) {
					state=BLOCK;
				} else {
					symbol-=257;
					if(symbol>=29) throw new IOException("Bad length code");
					int length=LENGTH_BASE[symbol]+bits(LENGTH_EXTRA[symbol]);
					symbol=decode(distCount, distSymbol);
					if(symbol>=30) throw new IOException("Bad distance code");
					int distance=DIST_BASE[symbol]+bits(DIST_EXTRA[symbol]);
					if(distance>position) throw new IOException("Distance too far back");
					copyLength=length;
					copyDistance=distance;
				}
				return true;
			default:
				return false;
		}
	}

	private boolean zlibHeaderFollows() throws IOException {
		if(inEnd-inPos<2) fill();
		return inEnd-inPos>=2&&isZlibHeader(input[inPos]&0xFF, input[inPos+1]&0xFF);
	}

	/**
	 * Deflate with a window of at most 32 KiB, the check bits right and no preset dictionary.
	 */
	static boolean isZlibHeader(int cmf, int flg) {
		return (cmf&15)==8&&(cmf>>4)<=7&&(cmf*256+flg)%31==0&&(flg&32)==0;
	}

	/**
	 * Reads more input from source behind what is left. False when there is none.
	 */
	private boolean fill() throws IOException {
		if(source==null) return false;
		int left=inEnd-inPos;
		if(input==null||input.length<left+4096) {
			byte[] bigger=new byte[left+4096];
			if(left>0) System.arraycopy(input, inPos, bigger, 0, left);
			input=bigger;
		} else if(left>0) {
			System.arraycopy(input, inPos, input, 0, left);
		}
		inPos=0;
		inEnd=left;
		int n=source.read(input, left, input.length-left);
		if(n<=0) return false;
		inEnd+=n;
		return true;
	}

	private int bits(int need) throws IOException {
		while(bitCount<need) {
			if(inPos>=inEnd&&!fill()) throw new EOFException("Unexpected end of deflate data");
			bitBuf|=(input[inPos++]&0xFF)<<bitCount;
			bitCount+=8;
		}
		int value=bitBuf&((1<<need)-1);
		bitBuf>>>=need;
		bitCount-=need;
		return value;
	}

	/**
	 * Canonical Huffman decoding, one bit at a time: count[len] codes have length len, and symbol
	 * lists the symbols in code order.
	 */
	private int decode(short[] count, short[] symbol) throws IOException {
		int code=0, first=0, index=0;
		for(int len=1; len<=15; len++) {
			code|=bits(1);
			int c=count[len];
			if(code-c<first) return symbol[index+(code-first)];
			index+=c;
			first+=c;
			first<<=1;
			code<<=1;
		}
		throw new IOException("Bad Huffman code");
	}

	/**
	 * Fills count and symbol from the code lengths; false when the lengths over-subscribe.
	 */
	static boolean build(short[] count, short[] symbol, int[] lengths, int off, int n) {
		for(int len=0; len<=15; len++) count[len]=0;
		for(int i=0; i<n; i++) count[lengths[off+i]]++;
		int left=1;
		for(int len=1; len<=15; len++) {
			left<<=1;
			left-=count[len];
			if(left<0) return false;
		}
		int[] offs=new int[16];
		for(int len=1; len<15; len++) offs[len+1]=offs[len]+count[len];
		for(int i=0; i<n; i++) {
			if(lengths[off+i]!=0) symbol[offs[lengths[off+i]]++]=(short)i;
		}
		return true;
	}

	private void readDynamicTables() throws IOException {
		int nlen=bits(5)+257;
		int ndist=bits(5)+1;
		int ncode=bits(4)+4;
		if(nlen>286||ndist>30) throw new IOException("Bad dynamic block counts");
		int[] lengths=new int[316];
		for(int i=0; i<ncode; i++) lengths[CODE_LENGTH_ORDER[i]]=bits(3);
		short[] cc=new short[16], cs=new short[19];
		if(!build(cc, cs, lengths, 0, 19)) throw new IOException("Bad code length code");
		int i=0;
		while(i<nlen+ndist) {
			int symbol=decode(cc, cs);
			if(symbol<16) {
				lengths[i++]=symbol;
				continue;
			}
			int value=0, repeat;
			if(symbol==16) {
				if(i==0) throw new IOException("Repeat with no length");
				value=lengths[i-1];
				repeat=3+bits(2);
			} else if(symbol==17) {
				repeat=3+bits(3);
			} else {
				repeat=11+bits(7);
			}
			if(i+repeat>nlen+ndist) throw new IOException("Too many code lengths");
			while(repeat-->0) lengths[i++]=value;
		}
		litCount=new short[16];
		litSymbol=new short[288];
		distCount=new short[16];
		distSymbol=new short[30];
		if(!build(litCount, litSymbol, lengths, 0, nlen)||!build(distCount, distSymbol, lengths, nlen, ndist)) throw new IOException("Bad dynamic code lengths");
	}
}
