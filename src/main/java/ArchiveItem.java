/**
 * Archive entry record that adds a stored size, -1 until set, and an archive offset that
 * shiftOffsets adjusts.
 */
public class ArchiveItem extends FileInfo {
    public int size = -1;
    public int offset;

    public ArchiveItem(String string) {
        super(string);
    }

    public ArchiveItem() {
    }

    public void setSize(int size_) {
        size = size_;
    }

    public int getSize() {
        return size;
    }
}
