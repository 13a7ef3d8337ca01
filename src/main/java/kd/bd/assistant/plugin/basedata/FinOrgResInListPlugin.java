/*
 * Lets a list act as an import picker. When opened with a "resin" custom parameter, it hides the
 * OK button, shows the import button and link, and wires the button to the RESIN operation. After
 * that operation succeeds with at least one key, it reports how many records were imported and
 * which of them lack a bank category, then returns the imported keys to the parent and closes.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class FinOrgResInListPlugin extends AbstractListPlugin {

    public static final String BTN_OK = "btnok";

    public static final String BTN_RESIN = "btn_resin";

    public static final String RESIN = "resin";

    public static final String RESINLINK = "resinlink";

    @Override
    public void initialize() {
        super.initialize();
        ListShowParameter showPara = (ListShowParameter) this.getView().getFormShowParameter();
        Object resin = showPara.getCustomParam("resin");
        boolean isResIn = resin != null;
        // OK and the import controls are mutually exclusive: import mode shows only the import
        // button and link.
        this.getView().setVisible(!isResIn, BTN_OK);
        this.getView().setVisible(isResIn, BTN_RESIN, RESINLINK);
        Button resinBtn = this.getControl(BTN_RESIN);
        // The import button may not exist on every layout, so the listener is attached only when
        // the control is found.
        if (resinBtn != null) {
            resinBtn.addClickListener(new ClickListener() {
                @Override
                public void click(EventObject evt) {
                    getView().invokeOperation(RESIN);
                }
            });
        }
    }

    // 列表字段超链接点击事件
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // 引入模式下点击编码时不打开数据界面
        if (StringUtils.equals("number", fieldName)) {
            ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            boolean lookUp = formShowParameter.isLookUp();
            Object resin = formShowParameter.getCustomParam(RESIN);
            // The number link is cancelled only when the list is both a lookup and in import mode;
            // otherwise the click proceeds as usual.
            if(lookUp && resin != null){
                args.setCancel(true);
            }
        }


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // Runs only for the RESIN operation, with a non-null successful result that holds at least
        // one key.
        if(StringUtils.equals(RESIN, operateKey) && null != result
                && result.isSuccess() && CollectionUtils.isNotEmpty(result.getSuccessPkIds())){

            List<Object> successPkIds = result.getSuccessPkIds();
            int totalCount = successPkIds.size();
            // A bank_cate of 0 marks a record with no bank category.
            QFilter nonBankCateFilter = new QFilter(
                    "bank_cate",
                    "=",
                    0L
            );
            // Imported records are matched through "bebank", which must equal one of the keys the
            // operation reported as successful.
            QFilter idFilter = new QFilter("bebank", "in", successPkIds);
            DynamicObject[] nonBankNumbers = BusinessDataServiceHelper.load(
                    "bd_finorginfo",
                    "number",
                    new QFilter[]{nonBankCateFilter, idFilter}
            );
            String successMsg = String.format(
                    ResManager.loadKDString(
                            "已成功引入%d条数据",
                            "FinOrgResInListPlugin_0",
                            "bos-bd-formplugin",
                            new Object[0]
                    ),
                    totalCount
            );
            String messageDetail = "";
            if(nonBankNumbers.length > 0){
                // Joins the numbers with ", ", e.g. "A1, A2"; get() has a value because this
                // branch runs only when the array is non-empty.
                String numberString = Arrays.stream(nonBankNumbers)
                        .map(o -> o.getString("number"))
                        .reduce((s1, s2) -> s1 + ", " + s2).get();
                messageDetail = String.format(
                        ResManager.loadKDString(
                                "所引入数据编码%s未能匹配到银行类别，请手工指定银行类别。",
                                "FinOrgResInListPlugin_1",
                                "bos-bd-formplugin",
                                new Object[0]
                        ),
                        numberString
                );

            }
            // The detail text stays empty when every imported record found a bank category.
            this.getView().showMessage(successMsg,messageDetail, MessageTypes.Commit);
            // All successful keys go back to the parent, including those listed as lacking a bank
            // category.
            this.getView().returnDataToParent(successPkIds);
            this.getView().close();
        }
    }

}
