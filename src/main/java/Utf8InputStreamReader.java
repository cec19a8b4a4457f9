import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public final class Utf8InputStreamReader extends Reader {
  public InputStream stream = null;

  public Utf8InputStreamReader(InputStream stream) {
    this.stream = stream;
  }

  public final void close() throws IOException {
    stream.close();
  }

  public final int read(char[] buf, int offset, int length) throws IOException {
    int i;
    for (i = 0; i < length; ++i) {
      int ch = (int) stream.read();
      if (ch >= 0) {
        ch &= 255;
      }
      else if (i != 0) {
        return i;
      }
      else {
        return -1;
      }
      if (ch < 128) {
        buf[offset] = (char) ch;
      } // if
      else if (ch >= 224) {
        buf[offset] = (char) (((ch & 15) << 12) + ((0x3f & stream.read()) << 6)
            + (0x3f & stream.read()));
      }
      else {
        buf[offset] = (char) (((ch & 31) << 6) + (0x3f & stream.read()));
      }
      offset++;
    }
    return length;
  }

}
