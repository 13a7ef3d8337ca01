/*
 * Batch-import plugin for tax rates that, before saving, drops every imported row whose rate type
 * number is SLLX-04 or SLLX-05. Each dropped row gets a localized failure logged against its start
 * index, while the other rows go on to the normal save.
 */
package kd.bd.assistant.plugin.taxc;

import java.util.Iterator;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

public class TaxRateImportPlugin extends BatchImportPlugin {

    @Override
    protected void beforeSave(List<ImportBillData> datas, ImportLogger logger) {
        super.beforeSave(datas, logger);

        Iterator<ImportBillData> iterator = datas.iterator();
        while (iterator.hasNext()) {
            ImportBillData data = iterator.next();
            Integer index = data.getStartIndex();
            // The rate type is read by its number from the imported row's JSON. A row without one
            // is no progressive rate and goes on to the save's own checks.
            JSONObject taxratetype = data.getData().getJSONObject("taxratetype");
            String taxratetypeNumber = taxratetype == null ? null : taxratetype.getString("number");

            //  1、判断税率类型是否为超额/全额累进税率
            if ("SLLX-04".equals(taxratetypeNumber) || "SLLX-05".equals(taxratetypeNumber)) {
                // The failure is logged before removal so the import result still reports the
                // dropped row.
                logger.log(index, ResManager.loadKDString("\u7a0e\u7387\u7c7b\u578b\u4e3a\u8d85\u989d\u7d2f\u8fdb\u7a0e\u7387/\u5168\u989d\u7d2f\u8fdb\u7a0e\u7387\uff0c\u9700\u586b\u5199\u7a0e\u7387\u8868\uff0c\u6682\u4e0d\u652f\u6301\u5f15\u5165\u3002",
                        "TaxRateImportPlugin_1", "bd-assistant-formplugin", new Object[0]))
                        .fail();
                remove(datas, iterator);
            }

        }

    }

    /**
     * Removes the row the iterator last returned, through the iterator itself, since removing
     * straight from the list during the loop would make a fail-fast iterator throw
     * ConcurrentModificationException.
     */
    private void remove(List<ImportBillData> data, Iterator<ImportBillData> iterator) {
        if (!CollectionUtils.isEmpty(data)) {
            iterator.remove();
        }
    }

}
