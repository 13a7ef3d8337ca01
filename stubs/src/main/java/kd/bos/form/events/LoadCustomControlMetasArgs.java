// Stand-in for the host's LoadCustomControlMetasArgs: a form loading its controls; plug-ins add control metadata
// items (id with what changes, such as "vi" visibility or "bc" background).
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs {
    private final Object source;
    private final List<Map<String, Object>> items = new ArrayList<>();

    public LoadCustomControlMetasArgs(Object source) {
        this.source = source;
    }

    public Object getSource() { return source; }

    public List<Map<String, Object>> getItems() { return items; }
}
