/*
 * Base-data plugin for a tax category form that keeps its multi-select tax area field within the
 * current tax area groups of the taxation system's country. Choosing a taxation system fills the
 * field with the first such group, or clears it when there is none. Opening the tax area picker
 * without a taxation system shows a tip and cancels; otherwise the list is limited to those
 * groups. Both paths share getTaxAreaByCountryId.
 */
package kd.bd.assistant.plugin.taxc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description 税种表单插件<br/>
 */
public class TaxCategoryPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit mulBasedataEdit = this.getView().getControl("taxarea");
        mulBasedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 获取字段标识
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        //过滤为当前所选税收制度所属国家的税区
        if ("taxarea".equalsIgnoreCase(fieldKey)) {
            // Without a taxation system no country is known, so the picker is cancelled after a
            // localized tip.
            DynamicObject taxationsys = (DynamicObject) (this.getModel().getValue("taxationsysid"));
            if (taxationsys == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7a0e\u6536\u5236\u5ea6\u3002", "TaxCategoryPlugin_0",
                        "bd-assistant-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Long countryId = taxationsys.getLong("countryid.id");
            List<Long> ids = getTaxAreaByCountryId(countryId);
            QFilter idFilter;
            if (ids.size() > 0){
                idFilter = new QFilter("id", "in", ids);

            }else {
                // An empty result becomes an id of -1 rather than no filter, so the picker is not
                // left unrestricted.
                idFilter = new QFilter("id", "=", -1L);
            }
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(idFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        if ("taxationsysid".equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) args.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                Long countryId = newValue.getLong("countryid.id");
                List<Long> ids = getTaxAreaByCountryId(countryId);
                if (ids.size() > 0) {
                    // The multi-select field takes an array, and only the first group is
                    // preselected; for example, groups [7, 9] give [7].
                    this.getModel().setValue("taxarea", new Object[]{ids.get(0)});
                    return;
                }
            }
            // Reached when the system was cleared or its country has no current tax area, so the
            // earlier selection does not remain.
            this.getModel().setValue("taxarea", null);
        }
    }

    /**
     * Returns group ids, not tax area ids, for the country's tax areas that are enabled, in an
     * enabled group, started and not ended. It yields one id per tax area, so two areas in one
     * group give the same id twice, and an empty list when none match.
     */
    private List<Long> getTaxAreaByCountryId(Long countryId) {
        List<Long> ids = new ArrayList<>();
        Date now = new Date();
        //查询可用的税区
        QFilter qFilter = new QFilter("country", "=", countryId)
                .and("enable", "=", "1")
                .and("group.enable", "=", "1")
                .and("startdate", "<=", now)
                .and(QFilter.isNull("enddate").or("enddate",">=",now));
        DynamicObject[]
                taxareaObjects = BusinessDataServiceHelper.load("bastax_taxarea", "id,group",
                new QFilter[]{qFilter});
        if (taxareaObjects != null && taxareaObjects.length > 0) {
            ids = Arrays.stream(taxareaObjects)
                    .map(o -> o.getLong("group.id"))
                    .collect(Collectors.toList());
        }
        return ids;
    }
}
