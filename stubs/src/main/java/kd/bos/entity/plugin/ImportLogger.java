// Stand-in for the host's ImportLogger: the import log; a row logged and failed prints "import row N failed: MSG".
package kd.bos.entity.plugin;

import standin.Host;

public class ImportLogger {
    private Integer row;
    private String message;

    public ImportLogger log(Integer row, String message) {
        this.row = row;
        this.message = message;
        return this;
    }

    public ImportLogger fail() {
        Host.get().log("import row " + row + " failed: " + message);
        return this;
    }
}
