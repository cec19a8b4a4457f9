import java.io.ByteArrayOutputStream;

public final class ExposedByteArrayOutputStream extends ByteArrayOutputStream {

  public ExposedByteArrayOutputStream() {
    super();
  }

  public ExposedByteArrayOutputStream(int t) {
    super(t);
  }

  public final void setCount(int c) {
    super.count = c;
  }

  public final byte[] getBuffer() {
    return super.buf;
  }

}
