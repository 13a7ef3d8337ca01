// Stand-in for the host's temp file cache: keeps a file's bytes under a download URL (standin.Host keeps them).
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;

import standin.Host;

public class TempFileCache {
    public String saveAsUrl(String name, byte[] data, int timeout) { return Host.get().tempFile(name, data); }

    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            return Host.get().tempFile(name, in.readAllBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
