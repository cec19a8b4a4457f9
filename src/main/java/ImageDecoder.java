/**
 * Decodes the images that ImageUtils does not hand to the platform: Windows BMP, uncompressed, at
 * 1, 4, 8, 24 or 32 bits per pixel (ImageEncoder.encodeBmp writes 24). A scaleShift of s keeps
 * every 2^s-th pixel of every 2^s-th row.
 */
public class ImageDecoder {
	public int[] pixels;
	public int width;
	public int height;
	public int sourceWidth;
	public int sourceHeight;

	/**
	 * headerOnly: returns the full source size as width << 16 | height, 0 when the data is not a
	 * BMP. Otherwise fills pixels (opaque ARGB, top row first), width and height at 1/2^scaleShift
	 * and the source size, and returns 0; -1 for data it cannot decode, -2 when the scaled size
	 * is 0.
	 */
	public int decode(byte[] data, int off, int len, int scaleShift, boolean headerOnly) {
		if(len<26||data[off]!='B'||data[off+1]!='M') return headerOnly?0:-1;
		int dib=readInt(data, off+14);
		int w, h, bpp, compression=0, colors=0, entrySize=4;
		if(dib==12) {
			w=readShort(data, off+18);
			h=(short)readShort(data, off+20);
			bpp=readShort(data, off+24);
			entrySize=3;
		} else {
			if(dib<40||len<54) return headerOnly?0:-1;
			w=readInt(data, off+18);
			h=readInt(data, off+22);
			bpp=readShort(data, off+28);
			compression=readInt(data, off+30);
			colors=readInt(data, off+46);
		}
		// a negative height means the rows are stored top row first
		boolean topDown=h<0;
		if(topDown) h=-h;
		sourceWidth=w;
		sourceHeight=h;
		if(headerOnly) return (w<<16)|(h&0xFFFF);
		if(compression!=0||w<=0||h<=0||(bpp!=1&&bpp!=4&&bpp!=8&&bpp!=24&&bpp!=32)) return -1;
		int[] palette=null;
		if(bpp<=8) {
			if(colors<=0||colors>(1<<bpp)) colors=1<<bpp;
			palette=new int[1<<bpp];
			int p=off+14+dib;
			if(p+colors*entrySize>off+len) return -1;
			for(int i=0; i<colors; i++, p+=entrySize) {
				palette[i]=0xFF000000|((data[p+2]&0xFF)<<16)|((data[p+1]&0xFF)<<8)|(data[p]&0xFF);
			}
		}
		int stride=((w*bpp+31)>>5)<<2;
		int start=off+readInt(data, off+10);
		if(start<off||(long)start+(long)stride*h>off+len) return -1;
		width=w>>scaleShift;
		height=h>>scaleShift;
		if(width==0||height==0) return -2;
		pixels=new int[width*height];
		int step=1<<scaleShift;
		for(int y=0; y<height; y++) {
			int sy=y<<scaleShift;
			int row=start+(topDown?sy:h-1-sy)*stride;
			int i=y*width;
			for(int sx=0; sx<width*step; sx+=step) {
				int argb;
				if(bpp>=24) {
					int p=row+sx*(bpp>>3);
					argb=0xFF000000|((data[p+2]&0xFF)<<16)|((data[p+1]&0xFF)<<8)|(data[p]&0xFF);
				} else {
					int bit=sx*bpp;
					int index=((data[row+(bit>>3)]&0xFF)>>(8-bpp-(bit&7)))&((1<<bpp)-1);
					argb=palette[index];
				}
				pixels[i++]=argb;
			}
		}
		return 0;
	}

	private static int readShort(byte[] d, int p) {
		return (d[p]&0xFF)|((d[p+1]&0xFF)<<8);
	}

	private static int readInt(byte[] d, int p) {
		return readShort(d, p)|(readShort(d, p+2)<<16);
	}
}
