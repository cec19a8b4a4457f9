/*
 * Extends ByteArrayOutputStream so callers can reach the internal byte array directly and set the
 * count of valid bytes.
 */
import java.io.ByteArrayOutputStream;

public final class ExposedByteArrayOutputStream extends ByteArrayOutputStream {

  public ExposedByteArrayOutputStream() {
    super();
  }

  public ExposedByteArrayOutputStream(int size) {
    super(size);
  }

  public final void setCount(int count) {
    super.count = count;
  }

  public final byte[] getBuffer() {
    return super.buf;
  }

}
