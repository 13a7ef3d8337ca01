// Stand-in for the host's AbstractBasedataController: a base-data controller adds filters to the lists, F7s and
// trees of the base data it is registered on (the runner's "controller" command).
package kd.bos.base;

import java.io.Serializable;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public class AbstractBasedataController implements Serializable {
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e) {
    }
}
