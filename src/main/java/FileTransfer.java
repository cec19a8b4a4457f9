import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * File rewriting helpers and little-endian integer I/O.
 */
public final class FileTransfer {
    /**
     * Prefer rewriting the file in place over writing a temporary copy.
     */
    public static boolean preferInPlace = true;

    /**
     * Replaces bytes [offset, end) of the file with data, shifting the tail
     * of the file, and returns the change of the file size.
     */
    static private int rewriteFileRange(FileConnection2 file, byte[] data, int offset, int end)
            throws IOException {
        // fileDelta is the length of the replaced range [offset, end). An end below offset makes
        // this a no-op that returns 0.
        int fileDelta = end - offset;
        int dataDelta = data.length;
        if (fileDelta < 0 || dataDelta < 0) return 0;

        ConnectionInputStream cis = new ConnectionInputStream(file);
        // Lengths above Integer.MAX_VALUE do not fit this int.
        int fileSize = cis.getLength();

        OutputStream output;
        int firstOfLastBlock;
        // The tail starting at end is what moves to offset + dataDelta.
        cis.seek(end);
        // When shrinking, the tail is copied front to back, since every write lands before bytes
        // still to be read. E.g. with fileSize 100, offset 10, end 30 and 5 data bytes, the tail
        // moves from 30 to 15 and the file is truncated to 85.
        if (dataDelta < fileDelta) {
            byte[] buf = new byte[65536];
            int bufused;

            output = file.openOutputStreamAt(offset + dataDelta);
            while (cis.available() > 0) {
                bufused = cis.read(buf);
                output.write(buf, 0, bufused);
            }
            output.close();
            cis.close();

            file.truncate(fileSize + dataDelta - fileDelta);
        } else if (dataDelta > fileDelta) {
            byte[] buf = new byte[65536];

            // This is the number of 64 KiB blocks in the tail, rounded up. A 150000-byte tail
            // gives 3 blocks, the last starting at 131072.
            int blockCount = (buf.length - 1 + cis.available()) / buf.length;
            firstOfLastBlock = (blockCount - 1) * buf.length;

            if (blockCount > 0) {
                // 1. Calculate the end of the new data
                int newSize = offset + dataDelta;
                // 2. Append space to the file, to finally match rewrote tail position
                int diff = newSize + firstOfLastBlock - fileSize + 1;
                // The file is padded only when the last block's destination starts at or past the
                // current end, so that position exists when opened. E.g. fileSize 100, offset 10,
                // end 30 and 100 data bytes give diff 11, so the file is padded to 111 before the
                // tail is written at 110.
                if (diff > 0) {
                    output = file.openOutputStreamAt(fileSize);
                    while (diff > 0) {
                        int len = Core.min(diff, buf.length);
                        output.write(buf, 0, len);
                        diff -= len;
                    }
                    output.close();
                }

                // 3. Rewrite all blocks from the last one.
                for (int blockStart = firstOfLastBlock; true; blockStart -= buf.length) {
                    // Blocks are copied last to first so that growing never overwrites tail bytes
                    // not yet copied.
                    cis.seek(end + blockStart);
                    int len = cis.read(buf);
                    // Bytes past the original end come from the padding above and are dropped.
                    if (cis.getPosition() > fileSize)
                        len -= cis.getPosition() - fileSize;
                    output = file.openOutputStreamAt(offset + dataDelta + blockStart);
                    output.write(buf, 0, len);
                    output.close();
                    // The loop runs for blockStart from firstOfLastBlock down to 0 inclusive.
                    if (blockStart <= 0)
                        break;
                }
            }
            cis.close();
        } else
            cis.close();
        // The data is written last, once the tail has moved, to fill the gap at offset.
        output = file.openOutputStreamAt(offset);
        output.write(data);
        output.close();
        // The result is negative when the file shrank.
        return dataDelta - fileDelta;
    }

    /**
     * When persist is set, writes the spliced stream back to the file, either in
     * place or through a temporary copy. Then deletes the temporary files of the
     * inserted parts and returns the resulting handle. Progress is reported to
     * panel when it is not null.
     */
    public static FileConnection2 writeEntries(FileConnection2 file, SplicedInputStream sis, ProgressListener panel, boolean persist)
            throws IOException {
        Vector streams = new Vector();
        sis.collectStreams(streams);

        FileConnection2 partFile;
        if (persist) {
            // In-place rewriting needs preferInPlace and computeLength() below getLength().
            // Otherwise the whole stream is copied to a temp file.
            if (preferInPlace && sis.computeLength() < sis.getLength()) {
                // Rewrite the changed ranges in place
                sis.getRootStream().close();

                if (panel != null) {
                    panel.setProgress(0);
                    panel.setTotal(streams.size());
                    panel.refresh();
                }

                // The root stream is closed before the file is reopened for writing.
                file = reopen(file);
                for (int i = 0; i < streams.size(); i++) {
                    SplicedInputStream s = (SplicedInputStream) streams.elementAt(i);
                    byte[] data = s.getInsertedBytes();
                    // Ranges are applied in the order collectStreams returned them.
                    rewriteFileRange(file, data, s.getInsertOffset(), s.getReplaceEnd());
                    if (panel != null) {
                        panel.advance(1);
                        panel.refresh();
                    }
                }
            } else {
                String path = file.getPath();

                // sameDirectory=true puts the temp file in the target's directory. It stays
                // registered in tempFiles until removeTempFile below.
                String tempfile = FileManager.createTempFile(path, true);
                FileConnection2 temp = (FileConnection2) FileManager.openFile(null, tempfile);
                temp.create();
                OutputStream output = temp.openOutputStream();
                // The stream is rewound so the copy starts at byte 0 of the spliced content.
                sis.seek(0);

                if (panel != null) {
                    panel.setProgress(0);
                    panel.setTotal(sis.getLength());
                    panel.refresh();
                }
                {
                    byte[] buf = new byte[65536];
                    while (sis.available() > 0) {
                        int len = sis.read(buf);
                        output.write(buf, 0, len);
                        if (panel != null) {
                            panel.advance(len);
                            panel.refresh();
                        }
                    }
                }
                output.flush();
                output.close();
                // The root stream is closed only after the copy, since sis reads from it.
                sis.getRootStream().close();

                file = reopen(file);

                String newName = file.getName();
                // The original is deleted before the temp file is moved to its name. The move is
                // skipped when temp.rename(newName) is true.
                file.delete();
                file.close();

                boolean renamed = temp.rename(newName);
                temp.close();
                if (!renamed)
                    FileUtils.moveFile(tempfile, Cp1251Text.concat2(path, newName), 4, null, null);
                // Unregistered so that deleteTempFiles leaves the result alone.
                FileManager.removeTempFile(tempfile);
                // Reopen by full file path.
                file = (FileConnection2) FileManager.openFile(path, newName);
            }
        }
        if (panel != null) {
            panel.setProgress(0);
            panel.setTotal(streams.size());
            panel.refresh();
        }
        // Close the parts and delete their temporary files
        for (int i = 0; i < streams.size(); i++) {
            SplicedInputStream s = (SplicedInputStream) streams.elementAt(i);
            SearchableInputStream ins = s.getInsertedStream();
            s.close();
            if (ins instanceof ConnectionInputStream) {
                partFile = ((ConnectionInputStream) ins).getConnection();
                ins.close();
                String path = Cp1251Text.concat2(partFile.getPath(), partFile.getName());
                if (panel != null) {
                    panel.setStatus(Core.getText(14), path);
                    panel.advance(1);
                    panel.refresh();
                }
                FileManager.removeTempFile(path);
                partFile.delete();
                partFile.close();
            } else {
                ins.close();
            }
        }
        return file;
    }

    /**
     * Reads until len bytes are in or the stream ends, as one read may give fewer; returns the
     * count read.
     */
    public static int readUpTo(InputStream input, byte[] b, int len)
            throws IOException {
        int n = 0;
        for (int k; n < len && (k = input.read(b, n, len - n)) > 0; n += k);
        return n;
    }

    public static int readUnsignedShort(InputStream input)
            throws IOException {
        int a = input.read();
        int b = input.read();
        // Little-endian: bytes 0x34, 0x12 give 0x1234. A -1 at end of stream is masked to 0xFF, so
        // end of input is not reported.
        return ((b & 0xff) << 8) | (a & 0xff);
    }

    /**
     * Write short to the output (lowbyte highbyte).
     */
    public static void writeShort(OutputStream output, int x)
            throws IOException {
        output.write(x & 0xff);
        output.write((x >> 8) & 0xff);
    }

    public static int readInt(InputStream input)
            throws IOException {
        // Java evaluates operands left to right, so the first byte read is the lowest.
        return (input.read() & 0xff) | ((input.read() & 0xff) << 8)
                | ((input.read() & 0xff) << 16) | ((input.read() & 0xff) << 24);
    }

    public static void writeInt(OutputStream output, int x)
            throws IOException {
        output.write(x & 0xff);
        output.write((x >> 8) & 0xff);
        output.write((x >> 16) & 0xff);
        // The unsigned shift leaves only the top byte, so no mask is needed.
        output.write((x >>> 24));
    }

    /**
     * Tries to reuse the handle; if that fails, closes it and opens the file
     * again by its URL.
     */
    public static FileConnection2 reopen(FileConnection2 file) throws IOException {
        try {
            file.truncate(file.fileSize());
            return file;
        } catch (Exception ignore) {
        }
        // The handle is closed before getURL is called on it.
        file.close();
        return (FileConnection2) FileManager.openFile(null, file.getURL());
    }
}
