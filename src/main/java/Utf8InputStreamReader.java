/*
 * Decodes UTF-8 from an InputStream into chars, sizing each sequence by its lead byte: below 128
 * it is one byte, from 224 three, from 240 four, otherwise two. A four-byte code point becomes a
 * surrogate pair, and the low half waits in lowSurrogate for the next slot, even across calls.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public final class Utf8InputStreamReader extends Reader {
  public InputStream stream = null;
  // The second char of a four-byte sequence when the buffer had room for the first only.
  private char lowSurrogate = 0;

  public Utf8InputStreamReader(InputStream stream) {
    this.stream = stream;
  }

  public final void close() throws IOException {
    stream.close();
  }

  public final int read(char[] buf, int offset, int length) throws IOException {
    int i;
    for (i = 0; i < length; ++i) {
      if (lowSurrogate != 0) {
        buf[offset++] = lowSurrogate;
        lowSurrogate = 0;
        continue;
      }
      int ch = stream.read();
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
      else if (ch >= 240) {
        // For the bytes F0 9F 98 80, cp is 0x1F600 - 0x10000 = 0xF600, giving 0xD83D in this slot
        // and 0xDE00 in the next.
        int cp = ((ch & 7) << 18) + ((0x3f & stream.read()) << 12) + ((0x3f & stream.read()) << 6)
            + (0x3f & stream.read()) - 0x10000;
        buf[offset] = (char) (0xD800 + (cp >> 10));
        lowSurrogate = (char) (0xDC00 + (cp & 0x3ff));
      }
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
