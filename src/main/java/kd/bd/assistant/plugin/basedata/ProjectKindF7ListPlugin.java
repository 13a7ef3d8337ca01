/*
 * Runs the project-category picker whose rows are tree entries in "projectkindentity".
 * beforeDoOperation gathers the projectkindnumber_id of every selected row and, for the
 * multi-return operation, sends them to the parent page as selected rows and closes the view.
 * cellClick, registered in registerListener, keeps the selection in step with clicks: in
 * single-select mode it keeps only the clicked row, and in the multi-select form
 * bd_projectkindlistmulf7 checking a node also selects all of its descendants. The selection made
 * by each click is kept in the page cache under "ProjectKindSelectRows", so the next click can
 * tell which row was just added or removed.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 参照界面打开是设置
 */
public class ProjectKindF7ListPlugin extends AbstractListPlugin implements CellClickListener {
    private static final String OPERATE_RETURNDATA = "doreturndatamul";// 设置多个返回key

    public static final String KEY_TREEENTRYENTITY = "projectkindentity";
    /**
     * The value stored in this column of each tree row becomes the primary key returned to the
     * parent page.
     */
    public static final String FIELD_PROJECTKINDNUMBERID = "projectkindnumber_id";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        args.getListSelectedData();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        DynamicObjectCollection treeRowCol = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        TreeEntryGrid treeEntryGrid = getView().getControl(KEY_TREEENTRYENTITY);
        // The id list is built for every operation, but only the multi-return operation below uses
        // it.
        int[] selectRows = treeEntryGrid.getSelectRows(); // 获取已选中的行
        List<Object> pkList = new ArrayList<>();
        for (int rowIndex : selectRows) {
            pkList.add(treeRowCol.get(rowIndex).get(FIELD_PROJECTKINDNUMBERID));
        }
        // 处理多选按钮事件
        if (OPERATE_RETURNDATA.equals(operateKey)) {
            // With no rows selected, a message is shown and the view stays open.
            if (selectRows.length == 0) {
                this.getView().showMessage(ResManager.loadKDString("没有选中行", "ProjectKindF7ListPlugin_0", "bd-assistant-formplugin", new Object[0]));
                return;
            }
            ListSelectedRowCollection rowCollection = new ListSelectedRowCollection();

            for (Object id : pkList) {
                ListSelectedRow selectedRow = new ListSelectedRow(id, Boolean.TRUE);
                rowCollection.add(selectedRow);
            }
            // Each id is returned as a ListSelectedRow marked true, in the order of the selected
            // row indexes.
            this.getView().returnDataToParent(rowCollection);// 返回数据给父页面
            this.getView().close();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeEntryGrid grid = this.getControl(KEY_TREEENTRYENTITY);
        grid.addCellClickListener(this);
    }


    public void cellClick(CellClickEvent event) {
        String fieldKey = event.getFieldKey(); // 获取关键字段
        String formId = getView().getFormShowParameter().getFormId();
        ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();
        boolean multiSelect = formShowParameter.isMultiSelect();     // 获取是否多选
        TreeEntryGrid grid = (TreeEntryGrid) event.getSource(); // 获取事件源（TreeEntryGrid控件）
        int row = event.getRow();  // 获取选中行
        int[] selectRows = grid.getSelectRows(); // 获取已选中的行
        int rowCount = getModel().getEntryRowCount(KEY_TREEENTRYENTITY);
        // In single-select mode any existing selection is replaced by the clicked row alone.
        if (!multiSelect && selectRows != null && selectRows.length > 0) {
            grid.selectRows(new int[] {row}, row);
        }
        // Descendants are only expanded for the multi-select form, and only when the clicked row
        // is not the last row, because a last row has no rows below it that could be its children.
        if (!multiSelect || row == rowCount - 1 || !"bd_projectkindlistmulf7".equals(formId)) {
            if (multiSelect && "bd_projectkindlistmulf7".equals(formId)) {
                // The last row's selection is still cached, so the next check finds its own row.
                getPageCache().put("ProjectKindSelectRows", selectRows == null || selectRows.length == 0 ? null
                        : Arrays.stream(selectRows).mapToObj(String::valueOf).collect(Collectors.joining(",")));
            }
            return;
        }
        // 获取所有的子集
        Set<Integer> finalRows = new HashSet<>();
        boolean cancelAllSel = false;
        // The descendant step is skipped when nothing is selected or when every row is already
        // selected; in that case the current grid selection is simply stored again.
        if (selectRows == null || selectRows.length == 0 || rowCount == selectRows.length) {
            cancelAllSel = true;
        }
        boolean unCheck = false;
        if (!cancelAllSel && "0".equals(fieldKey)) {
            String rowStr = getPageCache().get("ProjectKindSelectRows");
            if (rowStr != null) {
                String[] rowArr = rowStr.split(",");
                // A cached list longer than the current selection means a row was just unchecked,
                // so the selection is kept as it is without adding any children.
                if (rowArr.length > selectRows.length) {
                    unCheck = true;
                }
                if (selectRows.length > 0 && !unCheck) {
                    HashSet<Integer> rowStrSet = new HashSet<>();
                    for (String rowStrItem : rowArr) {
                        Integer rowIndex = Integer.valueOf(rowStrItem);
                        rowStrSet.add(rowIndex);
                    }
                    // The newly checked row is the selected index that is missing from the cache.
                    // For example, with cache "3" and selection {0,3}, row becomes 0.
                    for (int selectRow : selectRows) {
                        if (!rowStrSet.contains(selectRow)) {
                            row = selectRow;
                        }
                    }
                }
            }
        }
        if (selectRows != null && selectRows.length > 0) {
            for (int selectRow : selectRows) {
                finalRows.add(selectRow);
            }
        }
        if (!unCheck && !cancelAllSel) {
            finalRows.add(row);
            // Continuing that example: rows 1 and 2 have a pid equal to row 0's key and row 3 does
            // not, so rows 1 and 2 are added and finalRows is {0,1,2,3}.
            getSubRowIndex(row, rowCount, finalRows);
        }
        int[] rowArr = new int[finalRows.size()];
        int index = 0;
        StringBuilder st = new StringBuilder();
        for (Integer item : finalRows) {
            rowArr[index] = item;
            st.append(item);
            st.append(',');
            index++;
        }
        grid.selectRows(rowArr, row);
        // The stored selection is a comma list with the trailing comma cut off, such as "0,1,2,3",
        // or null when no row is left.
        getPageCache().put("ProjectKindSelectRows", st.length() == 0 ? null : st.substring(0, st.length() - 1));
    }

    public void cellDoubleClick(CellClickEvent event) {
    }

    /**
     * 获取子节点的所有分录行号
     *
     * @param nodeIndex 父节点分录行
     * @return 最后一个子节点的分录行号
     */
    private int getSubRowIndex(int nodeIndex, int rowCount, Set<Integer> finalRows) {
        // This relies on each node's children coming directly after it in row order, with their
        // own children nested in between, so that a node's whole subtree is one block of rows.
        Object pid = getModel().getEntryRowEntity(KEY_TREEENTRYENTITY, nodeIndex).getPkValue();
        int index = nodeIndex + 1;
        for (; index < rowCount; index++) {
            DynamicObject value = getModel().getEntryRowEntity(KEY_TREEENTRYENTITY, index);
            // The first row whose pid is not this node's key ends the subtree, and index - 1 is
            // returned as the last descendant.
            if (!pid.toString().equals(value.getString("pid"))) {
                return index - 1;
            }
            finalRows.add(index);
            // The recursive call returns the last row of the child's own subtree, so the loop then
            // moves on to the next sibling. Reaching the end of the rows returns rowCount, which
            // ends every loop above it.
            index = getSubRowIndex(index, rowCount, finalRows);
        }
        return rowCount;
    }

}
