import java.io.IOException;
import java.io.InputStream;

final class ZipEndRecord {
    public int centralDirOffset;
    public int entryCount;
    public String comment;
    public int centralDirSize;
    
    public ZipEndRecord() {
        comment = "";
    }
    
    public final boolean readFrom(final InputStream inputStream) throws IOException {
        final int readInt = FileTransfer.readInt(inputStream);
        // On a signature mismatch the four bytes are already consumed and the fields keep their
        // earlier values.
        if (101010256 != readInt) {
            return false;
        }
        // This skips the disk numbers and the per-disk entry count; only the total is kept.
        inputStream.skip(6L);
        this.entryCount = FileTransfer.readUnsignedShort(inputStream);
        this.centralDirSize = FileTransfer.readInt(inputStream);
        this.centralDirOffset = FileTransfer.readInt(inputStream);
        final int readUnsignedShort = FileTransfer.readUnsignedShort(inputStream);
        if (readUnsignedShort > 0) {
            this.comment = Cp1251Text.readCp866Stream(inputStream, readUnsignedShort, 4);
        }
        else {
            this.comment = "";
        }
        return true;
    }
}
