// Stand-in for the host's ExportFileEvent: the file a list export has written, before the user gets it.
package kd.bos.form.events;

import java.io.File;
import java.util.EventObject;

public class ExportFileEvent extends EventObject {
    private final File file;

    public ExportFileEvent(Object source, File file) {
        super(source);
        this.file = file;
    }

    public File getFile() { return file; }
}
