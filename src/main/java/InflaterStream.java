import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the inflated data of the compressed stream in through inflater.
 */
public class InflaterStream extends InputStream {
	public InflateEngine inflater;

	public InflaterStream(InputStream in, InflateEngine inflater) {
		this.inflater=inflater;
		inflater.source=in;
	}

	public int read() throws IOException {
		byte[] one=new byte[1];
		return read(one, 0, 1)==1?one[0]&0xFF:-1;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if(len==0) return 0;
		return inflater.inflate(b, off, len);
	}

	/**
	 * 0 once the compressed data has ended, 1 before.
	 */
	public int available() throws IOException {
		return inflater.finished()?0:1;
	}

	public void close() throws IOException {
		inflater.source.close();
	}
}
