/*
 * Holds a JSON tree string and hands it over as a one-entry string map keyed p_jsontree.
 */
package kd.bos.orgview.costcenter.strategy;

import java.util.HashMap;
import java.util.Map;

/**   选择组织接口参数bean
 */
public class SelectParams {

    private String jsonTree;

    public Map<String, String> toMap() {
        // The map holds only this single entry, even when jsonTree is null.
        Map<String, String> param = new HashMap<String, String>(4);
        param.put("p_jsontree", jsonTree);
        return param;
    }

    public String getJsonTree() {
        return jsonTree;
    }

    public void setJsonTree(String jsonTree) {
        this.jsonTree = jsonTree;
    }
}
