// Stand-in for the host's BatchImportPlugin: the plug-in of a batch import; beforeSave sees the rows about to be
// saved and may drop them.
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

public class BatchImportPlugin {
    protected void beforeSave(List<ImportBillData> datas, ImportLogger logger) {
    }
}
