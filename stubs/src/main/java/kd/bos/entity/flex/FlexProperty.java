// Stand-in for the host's FlexProperty: a flex (auxiliary dimension) property; its DisplayStyle reads the stored
// display style text, a JSON object such as {"displayProperty": "number"}.
package kd.bos.entity.flex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class FlexProperty {
    public class DisplayStyle {
        private final DisplayProperty displayProperty;

        public DisplayStyle(String text) {
            JSONObject o = text == null || text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
            this.displayProperty = new DisplayProperty(o.getString("displayProperty"));
        }

        public DisplayProperty getDisplayProperty() { return displayProperty; }
    }

    /** Which property of the dimension's data is shown. */
    public static class DisplayProperty {
        private final String value;

        public DisplayProperty(String value) { this.value = value; }

        public String getValue() { return value; }
    }
}
