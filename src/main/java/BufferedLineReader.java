/*
 * Reads text one line at a time from a wrapped Reader, using a char buffer that fill() refills
 * whenever position reaches limit. readLine scans the buffer for '\n' or '\r' and returns the text
 * before it. A line that runs past the end of the buffer is gathered in a StringBuffer across
 * refills. A line ended by '\r' sets skipLeadingLf, so a '\n' at the start of the next read is
 * dropped and "\r\n" counts as one break. Line reading and close both lock on the Reader's lock,
 * and close clears source, which readLineInternal checks.
 */
import java.io.IOException;
import java.io.Reader;

public final class BufferedLineReader extends Reader {
  public Reader source;
  public char[] charBuffer;
  /**
   * Count of valid chars in charBuffer. position is the index of the next char to scan, so
   * position >= limit means the buffer is used up.
   */
  public int limit;
  public int position;
  public int markPosition = -1;
  public int readAheadLimit = 0;
  public static int defaultBufferSize = 8192;
  public static int defaultLineLength = 80;
  /**
   * Set when the last line ended with '\r'; the next readLineInternal call reads it and then
   * clears it.
   */
  public boolean skipLeadingLf = false;

  public BufferedLineReader(Reader source) {
    this(source, defaultBufferSize);
  }

  private BufferedLineReader(Reader source, int size) {
    super(source);
    if (size <= 0) {
      throw new IllegalArgumentException("Buffer size <= 0");
    }
    this.source = source;
    this.charBuffer = new char[size];
    this.limit = 0;
    this.position = 0;
  }

  public final void close() throws IOException {
    synchronized (lock) {
      // A second close returns quietly. After the first close, readLine fails with "Stream
      // closed".
      if (source == null) {
        return;
      }
      source.close();
      source = null;
      charBuffer = null;
    }
  }

  /**
   * Reads a line of text. A line is considered to be terminated by any one of a
   * line feed ('\n'), a carriage return ('\r'), or a carriage return followed
   * immediately by a linefeed.
   *
   * @return     A String containing the contents of the line, not including
   *             any line-termination characters, or null if the end of the
   *             stream has been reached
   *
   * @exception  IOException  If an I/O error occurs
   */
  public final String readLine() {
    try {
      // rethrowUnchecked throws the IOException itself, so callers receive it unwrapped although
      // readLine declares nothing. The throw before the call never runs; it only satisfies the
      // return rules.
      return readLineInternal(false);
    } catch (IOException e) {
      // passed on without being declared
      throw rethrowUnchecked(e);
    }
  }

  private String readLineInternal(boolean maybeSkipLF) throws IOException {
    synchronized (lock) {
      if (source == null) {
        throw new IOException("Stream closed");
      }
      boolean omitLF = skipLeadingLf | maybeSkipLF;
      StringBuffer lineBuilder = null;
      for (;;) {
        if (position >= limit) {
          fill();
        }
        if (position >= limit) {
          // At end of stream, text gathered without a line break is returned as the last line, but
          // if nothing was gathered the result is null. So "a\n" yields "a" and then null.
          if (lineBuilder == null || lineBuilder.length() <= 0) {
            return null;
          }
          return lineBuilder.toString();
        }
        // omitLF is cleared after the first chunk, so only the first char of a call can be
        // skipped. For "a\r\nb" this gives "a", then "b" with the '\n' dropped.
        if (omitLF && (charBuffer[position] == '\n')) {
          position++;
        }
        skipLeadingLf = false;
	boolean isEOL = false;
	char actualEol = '\0';
        int endpos = position;
        for (; endpos < limit; endpos++) {
          char currentChar = charBuffer[endpos];
          if ((currentChar == '\n') || (currentChar == '\r')) {
            isEOL = true;
	    actualEol = currentChar;
            break;
          }
        }
        int startpos = position;
        position = endpos;
        if (isEOL) {
          String result;
          if (lineBuilder == null) {
            result = new String(charBuffer, startpos, endpos - startpos);
          } else {
            lineBuilder.append(charBuffer, startpos, endpos - startpos);
            result = lineBuilder.toString();
          }
          position++;
          if (actualEol == '\r') {
            skipLeadingLf = true;
          }
          return result;
        }
        if (lineBuilder == null) {
          lineBuilder = new StringBuffer(defaultLineLength);
        }
        lineBuilder.append(charBuffer, startpos, endpos - startpos);
        omitLF = false;
      }
    }
  }

  public final int read(char[] cbuf, int off, int len) {
    return 0;
  }

  private void fill() throws IOException {
    int destinationOffset;
    if (markPosition < 0) {
      destinationOffset = 0;
    } else {
      destinationOffset = position - markPosition;
      if (destinationOffset >= 0) {
        markPosition = -2;
        readAheadLimit = 0;
        destinationOffset = 0;
      } else {
        if (charBuffer.length >= 0) {
          System.arraycopy(
              charBuffer,
              markPosition,
              charBuffer,
              0,
              destinationOffset);
          markPosition = 0;
        } else {
          char[] newbuf = new char[0];
          System.arraycopy(charBuffer, markPosition, newbuf, 0, destinationOffset);
          charBuffer = newbuf;
          markPosition = 0;
        }
        limit = destinationOffset;
        position = destinationOffset;
      }
    }
    for (;;) {
      // A read of 0 chars is retried. On end of stream (-1), limit and position are left equal,
      // which readLineInternal takes as the end.
      int n = source.read(charBuffer, destinationOffset, charBuffer.length - destinationOffset);
      if (n == 0) {
        continue;
      }
      if (n > 0) {
        limit = destinationOffset + n;
        position = destinationOffset;
      }
      break;
    }
  }

  /**
   * The cast to the generic T is unchecked, so any Throwable leaves here as it is, with T inferred
   * as an unchecked type at the call site.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
