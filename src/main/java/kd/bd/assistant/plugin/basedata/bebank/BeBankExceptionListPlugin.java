/*
 * Limits a bank list to "bd_bebank" records synced from the cloud whose province or city differs
 * from the local text, and reloads the list after a successful "confirm" operation.
 */
package kd.bd.assistant.plugin.basedata.bebank;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
*@description: 银行异常数据列表插件
* 1. 设置过滤条件，过滤出对应行政区划数据不匹配的银行
*
*/
public class BeBankExceptionListPlugin extends AbstractListPlugin {
    private static final String ENTITY_BEBANK = "bd_bebank";
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // The reload happens only when the operation key is "confirm" and it succeeded, so the
        // list is shown again with the current filter.
        if(StringUtils.equals(opKey, "confirm") && result.isSuccess()){
            ((ListView) getView()).refresh();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e){
        super.setFilter(e);
        // 过滤出是从云端同步数据且省份或城市不匹配的数据
        QFilter[] qFilters = new QFilter[]{new QFilter("isfromcloud", "=", "1"),
                                           QFilter.sqlExpress("provincecloud", "<>", "fprovincetxt")
                                           .or(QFilter.sqlExpress("citycloud", "<>", "fcitytxt"))};
        // The matching ids are gathered in a separate query first and then added to the list's own
        // filters as an "id in" condition.
        DynamicObjectCollection beBankErr = QueryServiceHelper.query(ENTITY_BEBANK, "id", qFilters);
        List<Object> idList = beBankErr.stream().map(o->o.get("id")).collect(Collectors.toList());
        e.getQFilters().add(new QFilter("id", "in", idList));
    }
}
