// Stand-in for the host's AssistantDataServiceHelper: which assistant data an org may use, from the world's
// "bdctrl" section like other base data.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class AssistantDataServiceHelper {
    public static QFilter getAssistantDataFilter(Long groupId, Long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter("bos_assistantdata_detail", orgId);
    }
}
