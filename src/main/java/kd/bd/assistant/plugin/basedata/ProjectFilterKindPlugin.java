/*
 * Narrows the project-category choices offered in a picker to categories that are enabled and have
 * status C. The framework calls buildBaseDataCoreFilter with an event whose source is a tree list
 * plugin, a bill list or a template-group plugin. Each branch reads the form id that matters for
 * that source and, only for a fixed set of form ids and source kinds, calls buildFilter.
 * buildFilter loads the ids of the enabled categories and adds an id filter, a status filter and
 * an enable filter to the event. Any other source, form or source kind leaves the event unchanged.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.base.AbstractBasedataController;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.form.plugin.TemplateGroupBaseDataPlugin;
import kd.bos.form.plugin.bdctrl.BaseDataTreeListPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 项目分类参照时的过滤插件
 */
public class ProjectFilterKindPlugin extends AbstractBasedataController {

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent evt) {
        // 处理启用禁用
        if (evt.getSource() instanceof BaseDataTreeListPlugin) {
            BaseDataTreeListPlugin basePlugin = (BaseDataTreeListPlugin) evt.getSource();
            // The tree source is matched on the parent form id, which is the form that opened this
            // picker, not on the picker's own form id.
            String formId = basePlugin.getView().getFormShowParameter().getParentFormId();
            // 立项时参照项目分类特殊处理
            boolean flag = (BasedataControllerSourceEnum.TREE == evt.getSourceEnum() && "pmim_projectproposal".equals(formId))
                    || "pmpt_majortype".equals(formId);
            if (flag) {
                buildFilter(evt);
            }
            return;
        }
        if (evt.getSource() instanceof BillList) {
            BillList billList = (BillList) evt.getSource();
            String formId = billList.getView().getFormShowParameter().getFormId();
            // Only the parent form id is used in the comparison below, just as in the tree branch.
            formId = billList.getView().getFormShowParameter().getParentFormId();
            boolean flag = (BasedataControllerSourceEnum.F7 == evt.getSourceEnum() && "pmim_projectproposal".equals(formId))
                    || "pmpt_majortype".equals(formId);
            if (flag) {
                buildFilter(evt);
            }
            return;
        }
        if (evt.getSource() instanceof TemplateGroupBaseDataPlugin) {
            TemplateGroupBaseDataPlugin templateGroupBaseDataPlugin = (TemplateGroupBaseDataPlugin) evt.getSource();
            IFormView viewNoPlugin = templateGroupBaseDataPlugin.getView();
            // Entity ids are only checked when the view is a ListView; any other view falls
            // through and no filter is added.
            if(viewNoPlugin instanceof ListView){
                String entityId = ((ListView) viewNoPlugin).getBillFormId();
                boolean flag = BasedataControllerSourceEnum.TREE == evt.getSourceEnum() &&
                        ("pmbs_prokindctrlsetting".equals(entityId) || "pmas_pro_approval".equals(entityId) || "pmpt_majortype".equals(entityId));
                if (flag) {
                    buildFilter(evt);
                }
                return;
            }
        }
    }

    /**
     * 构建项目分类弹窗过滤对象
     */
    private void buildFilter(BaseDataCustomControllerEvent evt) {
        // The enable filter is used twice: once to load the category ids and once more as a filter
        // added to the event.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        // 查找启用的项目分类
        DynamicObject[] pmgtProkinds = BusinessDataServiceHelper.load("pmbs_projectkind", "number", new QFilter[] {enableFilter});
        // Every enabled category's primary key is parsed to a Long from its string form, so a
        // non-numeric key would throw NumberFormatException.
        List<Long> ids = new ArrayList<>(10);
        for (DynamicObject pmgtProkind : pmgtProkinds) {
            ids.add(Long.parseLong(pmgtProkind.getPkValue().toString()));
        }

        // The three filters are added one after another, so a row must pass all of them: it must
        // be in the enabled id list, have status C and have enable equal to 1.
        QFilter idFilter = new QFilter("id", "in", ids);
        // 限定在上述分类范围内
        evt.addQFilter(idFilter);

        // 只能选择已审核分类
        evt.addQFilter(statusFilter);

        // 只能选择启用分类
        evt.addQFilter(enableFilter);
    }
}
