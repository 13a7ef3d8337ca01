// Stand-in for the host's DataEntityPropertyCollection: the ordered properties of a type, found by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private final Map<String, IDataEntityProperty> byName = new LinkedHashMap<>();

    @Override
    public boolean add(IDataEntityProperty p) {
        byName.put(p.getName(), p);
        return super.add(p);
    }

    public IDataEntityProperty get(String name) {
        return byName.get(name);
    }

    public boolean containsKey(String name) {
        return byName.containsKey(name);
    }
}
