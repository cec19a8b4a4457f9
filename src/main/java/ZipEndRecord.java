/*
 * Reads a ZIP end record from a stream at its signature, keeping entry count, central directory
 * size and offset, and comment.
 */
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
        // Returns false when the first int is not the expected signature.
        if (101010256 != FileTransfer.readInt(inputStream)) {
            return false;
        }
        // Skips six bytes of unkept fields.
        inputStream.skip(6L);
        this.entryCount = FileTransfer.readUnsignedShort(inputStream);
        this.centralDirSize = FileTransfer.readInt(inputStream);
        this.centralDirOffset = FileTransfer.readInt(inputStream);
        final int commentLength = FileTransfer.readUnsignedShort(inputStream);
        // A zero length skips reading and leaves the comment empty.
        if (commentLength > 0) {
            this.comment = Cp1251Text.readCp866Stream(inputStream, commentLength, 4);
        }
        else {
            this.comment = "";
        }
        return true;
    }
}
