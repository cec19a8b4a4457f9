import java.io.IOException;

/**
 * Abstract source of file connections addressed by path, with mounting and release.
 */
public abstract class StorageProvider {

    public abstract FileConnection2 openConnection(String path, int type);

    public abstract void mount(String path, boolean includeSubPaths) throws IOException;

    public abstract void release() throws IOException;
}
