/*
 * Compresses the bytes written to it into a deflate stream, with the zlib wrapper unless noWrap is
 * set. write() appends input to a window of two halves, and compress() turns it into literal and
 * match symbols. It uses hash chains (insert, longestMatch) and looks one byte ahead before taking
 * a match. The symbols and their frequencies are buffered until flushBlock() prices the stored,
 * fixed and dynamic encodings and writes the cheapest into the BitWriter, which drainBits()
 * empties into out. slide() keeps window positions in range, and finish(), also run by close(),
 * writes the final block and checksum.
 */
import java.io.IOException;
import java.io.OutputStream;

/**
 * Deflate (RFC 1951) compressor. LZ77 with hash chains and lazy matching over a 32 KiB window;
 * each block is written stored, with the fixed codes or with its own Huffman codes, whichever is
 * shortest (level 0 always stores). Without noWrap the zlib header and Adler-32 trailer
 * (RFC 1950) are added. Compressed bytes reach out block by block while writing; finish() ends the
 * stream and leaves out open, close() also closes out.
 */
public class DeflateStream extends OutputStream {
	/**
	 * Window positions run from 0 to 2*WSIZE-1 = 65535, so they fit the char arrays head and prev;
	 * prev is indexed by position modulo WSIZE.
	 */
	static final int WSIZE=32768, WMASK=WSIZE-1, HMASK=32767;
	static final int MIN_MATCH=3, MAX_MATCH=258, MIN_LOOKAHEAD=MAX_MATCH+MIN_MATCH+1, MAX_DIST=WSIZE-MIN_LOOKAHEAD;
	/**
	 * Length-3 matches farther than TOO_FAR become literals; a block is flushed once SYMBOLS
	 * symbols are buffered; a stored chunk holds at most STORED_MAX bytes, so one chunk plus its
	 * header fits the BitWriter's CAPACITY.
	 */
	static final int TOO_FAR=4096, SYMBOLS=16384, CAPACITY=8192, STORED_MAX=CAPACITY-64;
	// good length, lazy length, nice length and chain length by level
	static final int[][] LEVELS={{0, 0, 0, 0}, {4, 4, 8, 4}, {4, 5, 16, 8}, {4, 6, 32, 32}, {4, 4, 16, 16},
		{8, 16, 32, 32}, {8, 16, 128, 128}, {8, 32, 128, 256}, {32, 128, 258, 1024}, {32, 258, 258, 4096}};
	/**
	 * Maps a match length minus 3 (0 to 255) to a length code index 0 to 28, which is sent as
	 * literal/length symbol 257 plus that index.
	 */
	static final int[] LENGTH_CODE=new int[256];
	static final int[] FIXED_LIT_CODE=new int[288], FIXED_DIST_CODE=new int[30];

	static {
		for(int c=0; c<28; c++) {
			for(int k=0; k<(1<<InflateEngine.LENGTH_EXTRA[c]); k++) LENGTH_CODE[InflateEngine.LENGTH_BASE[c]-3+k]=c;
		}
		// The loop above gave index 255 to code 27, whose extra bits reach length 258, but in RFC
		// 1951 length 258 has code 28 of its own.
		LENGTH_CODE[255]=28;
		buildCodes(InflateEngine.FIXED_LIT_LEN, 288, FIXED_LIT_CODE);
		buildCodes(InflateEngine.FIXED_DIST_LEN, 30, FIXED_DIST_CODE);
	}

	public OutputStream out;
	public int count;
	public BitWriter bits=new BitWriter(CAPACITY);
	public byte[] drain=new byte[CAPACITY+1];
	public AdlerChecksum adler;
	public boolean finished;
	public int level, goodLength, maxLazy, niceLength, maxChain;
	public byte[] window=new byte[2*WSIZE];
	/**
	 * head holds the latest position for each 15-bit hash of three bytes, and prev links a
	 * position to the previous one with the same hash; 0 ends a chain, so a match at position 0 is
	 * never used.
	 */
	public char[] head=new char[HMASK+1];
	public char[] prev=new char[WSIZE];
	/**
	 * After a slide blockStart can be negative, and the block can then no longer be stored.
	 * matchAvailable marks a byte at strstart-1 still waiting to go out as a literal or as the
	 * start of a match.
	 */
	public int strstart, lookahead, blockStart, matchStart, matchLength=MIN_MATCH-1, prevLength;
	public boolean matchAvailable;
	/**
	 * A symbol with symDist 0 is a literal byte in symLit; otherwise symLit holds the match length
	 * minus 3 and symDist the distance.
	 */
	public char[] symLit=new char[SYMBOLS], symDist=new char[SYMBOLS];
	public int symCount;
	public int[] litFreq=new int[286], distFreq=new int[30];

	public DeflateStream(OutputStream out, DeflaterSettings settings) {
		this.out=out;
		level=settings.level;
		// Any negative level, not only -1, becomes 6.
		if(level<0) level=6;
		if(level>9) level=9;
		goodLength=LEVELS[level][0];
		maxLazy=LEVELS[level][1];
		niceLength=LEVELS[level][2];
		maxChain=LEVELS[level][3];
		if(!settings.noWrap) {
			adler=new AdlerChecksum();
			// CMF 0x78: deflate with a 32 KiB window; FLG carries the level class and the check
			bits.writeShortBigEndian(level<2?0x7801:(level<6?0x785E:(level==6?0x789C:0x78DA)));
		}
	}

	public void write(int b) throws IOException {
		write(new byte[] {(byte)b}, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if(adler!=null) adler.update(b, off, len);
		while(len>0) {
			// Only reached after compress has left fewer than MIN_LOOKAHEAD bytes ahead, so
			// strstart is past WSIZE and the slide keeps every unprocessed byte.
			if(strstart+lookahead>=2*WSIZE) slide();
			int n=Math.min(2*WSIZE-strstart-lookahead, len);
			System.arraycopy(b, off, window, strstart+lookahead, n);
			lookahead+=n;
			off+=n;
			len-=n;
			compress(false);
		}
	}

	/**
	 * Compresses what is left, writes the last block and, in zlib mode, the Adler-32 trailer.
	 * out stays open.
	 */
	public void finish() throws IOException {
		if(finished) return;
		// All pending bytes become symbols and the last block goes out; flushBits then pads to a
		// byte, and the Adler-32 follows high half first.
		compress(true);
		flushBlock(true);
		bits.flushBits();
		if(adler!=null) {
			long sum=adler.getChecksum();
			bits.writeShortBigEndian((int)(sum>>>16));
			bits.writeShortBigEndian((int)sum);
		}
		drainBits();
		finished=true;
	}

	public void close() throws IOException {
		finish();
		out.close();
	}

	/**
	 * The number of compressed bytes written to out so far.
	 */
	public int getCount() {
		return count;
	}

	private void drainBits() throws IOException {
		int n=bits.writeToBuffer(drain, 0, drain.length);
		if(n>0) {
			out.write(drain, 0, n);
			count+=n;
		}
	}

	/**
	 * Moves the upper half of the window down. Positions that fall out of it become 0, which ends
	 * a hash chain.
	 */
	private void slide() throws IOException {
		// Level 0 keeps no symbols, only the raw bytes from blockStart, so they must be written
		// before the slide moves them out.
		if(level==0) flushBlock(false);
		System.arraycopy(window, WSIZE, window, 0, WSIZE);
		strstart-=WSIZE;
		matchStart-=WSIZE;
		blockStart-=WSIZE;
		// Example: position 40000 becomes 7232, while 20000, now pointing at discarded bytes,
		// becomes 0.
		for(int i=0; i<head.length; i++) head[i]=(char)(head[i]>=WSIZE?head[i]-WSIZE:0);
		for(int i=0; i<prev.length; i++) prev[i]=(char)(prev[i]>=WSIZE?prev[i]-WSIZE:0);
	}

	private int insert(int pos) {
		// The shifts of 10, 5 and 0 spread the three bytes over 15 bits; pos+2 must hold data.
		int h=(((window[pos]&0xFF)<<10)^((window[pos+1]&0xFF)<<5)^(window[pos+2]&0xFF))&HMASK;
		int old=head[h];
		prev[pos&WMASK]=(char)old;
		head[h]=(char)pos;
		return old;
	}

	/**
	 * Without flush, stops while fewer than MIN_LOOKAHEAD bytes are ahead, so that every match can
	 * reach its full length.
	 */
	private void compress(boolean flush) throws IOException {
		// Stored mode skips matching: all bytes count as consumed and flushBlock copies them from
		// the window.
		if(level==0) {
			strstart+=lookahead;
			lookahead=0;
			return;
		}
		while(true) {
			if(lookahead<MIN_LOOKAHEAD&&!flush) return;
			if(lookahead==0) break;
			int hashHead=0;
			if(lookahead>=MIN_MATCH) hashHead=insert(strstart);
			prevLength=matchLength;
			int prevMatch=matchStart;
			matchLength=MIN_MATCH-1;
			// No search when the pending match already reaches maxLazy, or when the chain head
			// lies beyond MAX_DIST.
			if(hashHead!=0&&prevLength<maxLazy&&strstart-hashHead<=MAX_DIST) {
				matchLength=longestMatch(hashHead);
				if(matchLength==MIN_MATCH&&strstart-matchStart>TOO_FAR) matchLength=MIN_MATCH-1;
			}
			if(prevLength>=MIN_MATCH&&matchLength<=prevLength) {
				// the match found at the previous byte is kept
				int maxInsert=strstart+lookahead-MIN_MATCH;
				tallyMatch(strstart-1-prevMatch, prevLength);
				// Example: a 5-byte match found at p is emitted with strstart at p+1; lookahead
				// drops by 4, prevLength becomes 3, the loop hashes p+2 to p+4, and strstart ends
				// at p+5.
				lookahead-=prevLength-1;
				prevLength-=2;
				do {
					// maxInsert keeps insert from reading its three bytes past the data.
					if(++strstart<=maxInsert) insert(strstart);
				} while(--prevLength!=0);
				matchAvailable=false;
				matchLength=MIN_MATCH-1;
				strstart++;
				// strstart is already past the match, so the flushed block ends at its last
				// symbol.
				if(symCount==SYMBOLS) flushBlock(false);
			} else if(matchAvailable) {
				tallyLiteral(window[strstart-1]&0xFF);
				// The flush comes before strstart++ so the byte now pending stays outside the
				// block.
				if(symCount==SYMBOLS) flushBlock(false);
				strstart++;
				lookahead--;
			} else {
				matchAvailable=true;
				strstart++;
				lookahead--;
			}
		}
		// With flush the loop ends at lookahead 0, and a byte still pending is emitted.
		if(matchAvailable) {
			tallyLiteral(window[strstart-1]&0xFF);
			matchAvailable=false;
		}
	}

	private int longestMatch(int curMatch) {
		int chain=maxChain;
		int scan=strstart;
		// Starting from prevLength, only a strictly longer match replaces it; if none does,
		// matchStart is left unchanged.
		int best=prevLength;
		int nice=Math.min(niceLength, lookahead);
		int maxLen=Math.min(MAX_MATCH, lookahead);
		int limit=strstart>MAX_DIST?strstart-MAX_DIST:0;
		if(best>=maxLen) return maxLen;
		// After a match of at least goodLength, only a quarter of the chain is searched.
		if(prevLength>=goodLength) chain>>=2;
		byte[] w=window;
		do {
			int m=curMatch;
			// The byte at offset best is checked first, since only a match equal there can beat
			// best; the loop below then extends from the third byte.
			if(w[m+best]==w[scan+best]&&w[m]==w[scan]&&w[m+1]==w[scan+1]) {
				int len=2;
				while(len<maxLen&&w[m+len]==w[scan+len]) len++;
				if(len>best) {
					matchStart=m;
					best=len;
					if(len>=nice) break;
				}
			}
			curMatch=prev[m&WMASK];
		} while(curMatch>limit&&--chain!=0);
		return best;
	}

	private void tallyLiteral(int b) {
		symLit[symCount]=(char)b;
		symDist[symCount++]=0;
		litFreq[b]++;
	}

	private void tallyMatch(int distance, int length) {
		symLit[symCount]=(char)(length-MIN_MATCH);
		symDist[symCount++]=(char)distance;
		litFreq[257+LENGTH_CODE[length-MIN_MATCH]]++;
		distFreq[distCode(distance)]++;
	}

	/**
	 * With d = distance-1, codes 0 to 3 are d itself; otherwise n is d's top bit and the bit below
	 * it picks the code. Example: distance 7 gives d 6, n 2, next bit 1, code 5.
	 */
	static int distCode(int distance) {
		int d=distance-1;
		if(d<4) return d;
		int n=2;
		while((d>>(n+1))!=0) n++;
		return 2*n+((d>>(n-1))&1);
	}

	/**
	 * Writes the bytes from blockStart to strstart as one block in its shortest form.
	 */
	private void flushBlock(boolean last) throws IOException {
		int length=strstart-blockStart;
		// Symbol 256 ends every block, so it needs a code in both prices.
		litFreq[256]=1;
		long extra=0;
		for(int c=0; c<29; c++) extra+=(long)litFreq[257+c]*InflateEngine.LENGTH_EXTRA[c];
		for(int c=0; c<30; c++) extra+=(long)distFreq[c]*InflateEngine.DIST_EXTRA[c];
		long fixedCost=3+extra;
		for(int i=0; i<286; i++) fixedCost+=(long)litFreq[i]*InflateEngine.FIXED_LIT_LEN[i];
		for(int i=0; i<30; i++) fixedCost+=(long)distFreq[i]*5;
		// Example: 10000 bytes take 2 chunks, 8*(10000+10)+7 = 80087 bits. A negative blockStart
		// rules storing out.
		long storedCost=blockStart>=0?8L*(length+5L*Math.max(1, (length+STORED_MAX-1)/STORED_MAX))+7:Long.MAX_VALUE;

		int[] litLen=new int[286], distLen=new int[30];
		buildLengths(litFreq, 286, 15, litLen);
		buildLengths(distFreq, 30, 15, distLen);
		int hlit=286, hdist=30;
		while(hlit>257&&litLen[hlit-1]==0) hlit--;
		while(hdist>1&&distLen[hdist-1]==0) hdist--;
		// the code lengths of both codes, run-length coded with symbols 16 (repeat), 17 and 18 (zeros)
		int[] all=new int[hlit+hdist];
		System.arraycopy(litLen, 0, all, 0, hlit);
		System.arraycopy(distLen, 0, all, hlit, hdist);
		int[] rleSym=new int[all.length], rleExtra=new int[all.length];
		int rleCount=0;
		int[] clFreq=new int[19];
		// Example: eight 5s become 5, then 16 with extra 3, then 5; twenty zeros become 18 with
		// extra 9.
		for(int i=0; i<all.length; ) {
			int cur=all[i];
			int run=1;
			while(i+run<all.length&&all[i+run]==cur) run++;
			i+=run;
			if(cur==0) {
				while(run>=11) {
					int r=Math.min(run, 138);
					rleSym[rleCount]=18;
					rleExtra[rleCount++]=r-11;
					run-=r;
				}
				if(run>=3) {
					rleSym[rleCount]=17;
					rleExtra[rleCount++]=run-3;
					run=0;
				}
			} else {
				rleSym[rleCount++]=cur;
				run--;
				while(run>=3) {
					int r=Math.min(run, 6);
					rleSym[rleCount]=16;
					rleExtra[rleCount++]=r-3;
					run-=r;
				}
			}
			while(run-->0) rleSym[rleCount++]=cur;
		}
		for(int i=0; i<rleCount; i++) clFreq[rleSym[i]]++;
		int[] clLen=new int[19];
		// Code length code lengths are sent in 3-bit fields, so they are limited to 7.
		buildLengths(clFreq, 19, 7, clLen);
		int hclen=19;
		while(hclen>4&&clLen[InflateEngine.CODE_LENGTH_ORDER[hclen-1]]==0) hclen--;
		// 3 header bits, 5+5+4 for HLIT, HDIST and HCLEN, 3 per code length sent; the next line
		// adds the repeat symbols' extra bits.
		long dynamicCost=3+14+3*hclen+extra;
		for(int i=0; i<19; i++) dynamicCost+=(long)clFreq[i]*clLen[i];
		dynamicCost+=2L*clFreq[16]+3L*clFreq[17]+7L*clFreq[18];
		for(int i=0; i<286; i++) dynamicCost+=(long)litFreq[i]*litLen[i];
		for(int i=0; i<30; i++) dynamicCost+=(long)distFreq[i]*distLen[i];

		int lastBit=last?1:0;
		// On a tie stored wins, then fixed.
		if(level==0||storedCost<=fixedCost&&storedCost<=dynamicCost) {
			int pos=blockStart;
			int left=length;
			// A do-while, so an empty final block still makes one stored block.
			do {
				int n=Math.min(left, STORED_MAX);
				left-=n;
				bits.writeBits(left==0?lastBit:0, 3);
				// Stored data starts on a byte boundary, so the header bits are padded first.
				bits.flushBits();
				bits.writeShort(n);
				bits.writeShort(~n);
				bits.writeBytes(window, pos, n);
				pos+=n;
				drainBits();
			} while(left>0);
		} else if(fixedCost<=dynamicCost) {
			bits.writeBits(lastBit|2, 3);
			writeSymbols(FIXED_LIT_CODE, InflateEngine.FIXED_LIT_LEN, FIXED_DIST_CODE, InflateEngine.FIXED_DIST_LEN);
		} else {
			int[] litCode=new int[286], distCodes=new int[30], clCode=new int[19];
			buildCodes(litLen, 286, litCode);
			buildCodes(distLen, 30, distCodes);
			buildCodes(clLen, 19, clCode);
			bits.writeBits(lastBit|4, 3);
			bits.writeBits(hlit-257, 5);
			bits.writeBits(hdist-1, 5);
			bits.writeBits(hclen-4, 4);
			for(int i=0; i<hclen; i++) bits.writeBits(clLen[InflateEngine.CODE_LENGTH_ORDER[i]], 3);
			for(int i=0; i<rleCount; i++) {
				int s=rleSym[i];
				bits.writeBits(clCode[s], clLen[s]);
				if(s==16) bits.writeBits(rleExtra[i], 2);
				else if(s==17) bits.writeBits(rleExtra[i], 3);
				else if(s==18) bits.writeBits(rleExtra[i], 7);
				if(bits.bufLen>CAPACITY-64) drainBits();
			}
			writeSymbols(litCode, litLen, distCodes, distLen);
		}
		blockStart=strstart;
		symCount=0;
		for(int i=0; i<286; i++) litFreq[i]=0;
		for(int i=0; i<30; i++) distFreq[i]=0;
	}

	private void writeSymbols(int[] litCode, int[] litLen, int[] distCodes, int[] distLen) throws IOException {
		for(int i=0; i<symCount; i++) {
			int dist=symDist[i];
			if(dist==0) {
				int lit=symLit[i];
				bits.writeBits(litCode[lit], litLen[lit]);
			} else {
				int length=symLit[i];
				int c=LENGTH_CODE[length];
				bits.writeBits(litCode[257+c], litLen[257+c]);
				int e=InflateEngine.LENGTH_EXTRA[c];
				if(e>0) bits.writeBits(length+MIN_MATCH-InflateEngine.LENGTH_BASE[c], e);
				c=distCode(dist);
				bits.writeBits(distCodes[c], distLen[c]);
				e=InflateEngine.DIST_EXTRA[c];
				if(e>0) bits.writeBits(dist-InflateEngine.DIST_BASE[c], e);
			}
			// One match writes at most 48 bits, well within the 64 bytes kept free.
			if(bits.bufLen>CAPACITY-64) drainBits();
		}
		bits.writeBits(litCode[256], litLen[256]);
		drainBits();
	}

	/**
	 * Huffman code lengths for freq, at most maxBits long. Every code gets at least two symbols,
	 * as inflaters expect. When the tree is too deep the counts are halved and it is built again.
	 */
	static void buildLengths(int[] freq, int n, int maxBits, int[] lengths) {
		// Works on a copy, so forced and halved counts never reach the caller's array.
		int[] f=new int[n];
		System.arraycopy(freq, 0, f, 0, n);
		int used=0;
		for(int i=0; i<n; i++) if(f[i]>0) used++;
		// Example: a block without matches gives distance codes 0 and 1 a count of 1, so each gets
		// one bit.
		for(int i=0; used<2&&i<n; i++) {
			if(f[i]==0) {
				f[i]=1;
				used++;
			}
		}
		int[] weight=new int[2*n], parent=new int[2*n];
		boolean[] merged=new boolean[2*n];
		while(true) {
			int nodes=n;
			for(int i=0; i<n; i++) {
				weight[i]=f[i];
				merged[i]=f[i]==0;
				parent[i]=-1;
			}
			// used-1 merges join all used leaves; each picks the two lightest unmerged nodes by
			// linear scan, with new nodes from index n up.
			for(int k=1; k<used; k++) {
				int a=-1, b=-1;
				for(int i=0; i<nodes; i++) {
					if(merged[i]) continue;
					if(a<0||weight[i]<weight[a]) {
						b=a;
						a=i;
					} else if(b<0||weight[i]<weight[b]) {
						b=i;
					}
				}
				weight[nodes]=weight[a]+weight[b];
				merged[nodes]=false;
				parent[nodes]=-1;
				merged[a]=true;
				merged[b]=true;
				parent[a]=nodes;
				parent[b]=nodes;
				nodes++;
			}
			int max=0;
			for(int i=0; i<n; i++) {
				int depth=0;
				if(f[i]>0) for(int p=i; parent[p]>=0; p=parent[p]) depth++;
				lengths[i]=depth;
				if(depth>max) max=depth;
			}
			if(max<=maxBits) return;
			// Halving plus one keeps every used count above 0 and pulls the counts together, so
			// the rebuilt tree is shallower.
			for(int i=0; i<n; i++) if(f[i]>0) f[i]=(f[i]>>1)+1;
		}
	}

	/**
	 * Canonical codes for the lengths, bit-reversed because BitWriter sends the low bit first.
	 */
	static void buildCodes(int[] lengths, int n, int[] codes) {
		int[] perLength=new int[16], next=new int[16];
		for(int i=0; i<n; i++) perLength[lengths[i]]++;
		// Unused symbols must not shift the codes of length 1.
		perLength[0]=0;
		int code=0;
		for(int b=1; b<16; b++) {
			// Example: lengths {2,1,3,3} give next codes 0, 2 and 6 for lengths 1 to 3, so the
			// symbols get 10, 0, 110 and 111 before reversal.
			code=(code+perLength[b-1])<<1;
			next[b]=code;
		}
		for(int i=0; i<n; i++) {
			int len=lengths[i];
			if(len==0) continue;
			int c=next[len]++;
			int r=0;
			for(int k=0; k<len; k++) {
				r=(r<<1)|(c&1);
				c>>=1;
			}
			codes[i]=r;
		}
	}
}
