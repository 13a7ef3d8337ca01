// Stand-in for the host's OperateOption: named string variables passed to an operation.
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption implements Serializable {
    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() { return new OperateOption(); }

    public void setVariableValue(String name, String value) { variables.put(name, value); }

    public String getVariableValue(String name) { return variables.get(name); }

    public String getVariableValue(String name, String defaultValue) { return variables.getOrDefault(name, defaultValue); }

    public boolean tryGetVariableValue(String name, RefObject<String> value) {
        if (!variables.containsKey(name)) {
            return false;
        }
        value.setValue(variables.get(name));
        return true;
    }

    public Map<String, String> getVariables() { return variables; }

    public OperateOption copy() {
        OperateOption o = new OperateOption();
        o.variables.putAll(variables);
        return o;
    }
}
