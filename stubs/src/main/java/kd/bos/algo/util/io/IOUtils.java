// Stand-in for the host's IOUtils.
package kd.bos.algo.util.io;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {
    public static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // closing quietly
        }
    }
}
