/*
 * Builds a diagnostic text report for a list view opened with the
 * er.f7util.beforeF7SelectListeners custom parameter, then opens it as a temporary file URL.
 * afterBindData runs once per request, guarded by a request id in the page cache. It gathers the
 * listeners parameter, the names of the view's plugins that expose public setFilter or refreshNode
 * methods, the list filters and the tree filters. When a basedata id or number is also passed,
 * getBasedataInfo queries that record for every property named in the list filters, which
 * getFilterProp finds by walking nested filters, and writes the values as a tab-separated table.
 * Each section starts with a # heading line and ends with a blank line.
 */
package kd.bd.assistant.plugin.er;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BDUIWithF7UtilFormPlugin extends AbstractFormPlugin {

    private static final String ALGO = BDUIWithF7UtilFormPlugin.class.getName();

    @SuppressWarnings("unchecked")
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();

        // Repeated binds within the same request return here, so only the first bind of a request
        // builds and opens the report. A later request stores its own id and runs again.
        final String requestId = RequestContext.get().getRequestId();
        final IPageCache pageCache = this.getPageCache();
        final String alreadyDone = pageCache.get("alreadyDone");
        if (alreadyDone != null && alreadyDone.equals(requestId)) {
            return;
        }
        pageCache.put("alreadyDone", requestId);

        // The cast requires this plugin to be attached to a list form shown with a
        // ListShowParameter.
        ListShowParameter param = (ListShowParameter) view.getFormShowParameter();
        Map<String, Object> customParams = param.getCustomParams();
        Object beforeF7SelectListeners = customParams.get("er.f7util.beforeF7SelectListeners");
        if (beforeF7SelectListeners != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("#beforeF7SelectListeners \n");
            // A comma-separated listener string becomes one name per line, so a,b is written as a
            // and b on separate lines.
            sb.append(beforeF7SelectListeners.toString().replace(",", "\n"));
            sb.append("\n\n");

            // 相应 ListPlugin.setFilter(*)
            List<String> pluginsHasSetFilterMethod = collectListPluginDefindedMethod("setFilter",
                    new Class[] { SetFilterEvent.class });

            sb.append("#pluginsHasSetFilterMethod \n");
            sb.append(join(pluginsHasSetFilterMethod, "\n")).append("\n\n");

            // 相应 TreeListPlugin.refreshNode(*)
            List<String> pluginsHasRefreshNodeMethod = collectListPluginDefindedMethod("refreshNode",
                    new Class[] { RefreshNodeEvent.class });

            sb.append("#pluginsHasRefreshNodeMethod \n");
            sb.append(join(pluginsHasRefreshNodeMethod, "\n")).append("\n\n");

            // 收集列表过滤条件
            BillList list = (BillList) e.getSource();
            ListModel listModel = (ListModel) list.getListModel();
            List<QFilter> qFilters = listModel.getFilterParameter().getQFilters();
            sb.append("#listFilters \n");
            sb.append(qFilters.toString()).append("\n\n");

            // 收集列表树过滤条件
            ITreeListView treeListView = ((ListView) this.getView()).getTreeListView();
            if (treeListView != null) {
                ITreeModel treeModel = treeListView.getTreeModel();
                if (null != treeModel) {
                    List<QFilter> treeFilters = treeModel.getTreeFilter();
                    sb.append("#treeFilters \n");
                    sb.append(treeFilters.toString()).append("\n\n");
                }
            }

            Object basedataid = customParams.get("er.f7util.basedataid");
            Object basedatano = customParams.get("er.f7util.basedatano");
            if (basedataid != null || basedatano != null) {
                sb.append("#basedata \n");
                sb.append(getBasedataInfo(basedataid, basedatano, qFilters));
            }

            String content = sb.toString();
            String fileUrl;
            try {
                // The report is stored as UTF-8 bytes in the temporary file cache, and the
                // returned URL is opened in the view.
                fileUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("f7util.txt",
                        content.getBytes("utf-8"), 5000);
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }
            this.getView().openUrl(fileUrl);
        }
    }

    /**
     * getMethod finds only public methods, including inherited ones. A plugin counts when it or
     * any superclass exposes a public method with exactly this name and parameter types, and a
     * NoSuchMethodException just leaves that plugin out.
     */
    private List<String> collectListPluginDefindedMethod(String methodName, Class[] args) {
        List<String> pluginNames = new ArrayList<>();

        FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
        List<IFormPlugin> plugIns = proxy.getPlugIns();
        for (IFormPlugin listPlugin : plugIns) {
            Class<? extends IFormPlugin> clazz = listPlugin.getClass();

            try {
                clazz.getMethod(methodName, args);
                pluginNames.add(clazz.getName());
            } catch (NoSuchMethodException ex) {
                // ignore
            }
        }
        return pluginNames;
    }

    /**
     * Selects the union of all filter property names as columns, so filters on number and enable
     * make the query read number,enable. The record is matched by primary key when basedataid is
     * given, parsed as a long, and otherwise by the entity's number property. basedataid takes
     * precedence when both are set.
     */
    private String getBasedataInfo(Object basedataid, Object basedatano, List<QFilter> qFilters) {
        Set<String> selectFieldSet = new HashSet<>();
        for (QFilter qFilter : qFilters) {
            getFilterProp(qFilter, selectFieldSet);
        }

        String entityName = ((ListView) this.getView()).getBillFormId();
        BasedataEntityType entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityName);
        QFilter[] filters = null;
        if (basedataid != null) {
            filters = new QFilter(entityType.getPrimaryKey().getName(), "=", Long.parseLong(basedataid.toString()))
                    .toArray();
        } else if (basedatano != null) {
            filters = new QFilter(entityType.getNumberProperty(), "=", basedatano.toString()).toArray();
        }

        String selectFields = join(selectFieldSet, ",");
        StringBuilder sb = new StringBuilder();

        // Try-with-resources closes the data set even when reading the rows fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, entityName, selectFields, filters, null)) {
            String[] fieldNames = ds.getRowMeta().getFieldNames();
            for (String fieldName : fieldNames) {
                sb.append(fieldName).append("\t");
            }

            // Swaps the trailing tab for a newline (with no fields, the buffer is empty).
            sb.replace(Math.max(sb.length() - 1, 0), sb.length(), "\n");

            // Each row's values are written in header order, separated by tabs, and the last tab
            // is then swapped for a newline. Null values print as null through
            // StringBuilder.append.
            for (Row row : ds) {
                for (String fieldName : fieldNames) {
                    sb.append(row.get(fieldName)).append("\t");
                }
                sb.replace(sb.length() - 1, sb.length(), "\n");
            }
        }

        return sb.toString();
    }

    /**
     * Recursively adds the property of this filter and of every nested filter, so a = 1 and (b = 2
     * or c = 3) contributes a, b and c. The set drops duplicates.
     */
    private void getFilterProp(QFilter qFilter, Set<String> propSet) {
        String property = qFilter.getProperty();
        propSet.add(property);

        List<QFilter.QFilterNest> nests = qFilter.getNests(false);
        for (QFilter.QFilterNest qFilterNest : nests) {
            getFilterProp(qFilterNest.getFilter(), propSet);
        }
    }

    /**
     * Null elements print as the text null, and an empty collection yields an empty string.
     */
    private String join(Collection col, String sep) {
        return (String) col.stream().map(v -> v != null ? v.toString() : "null").collect(Collectors.joining(sep));
    }

}
