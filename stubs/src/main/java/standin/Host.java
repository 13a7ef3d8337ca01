// The stand-in host's runner: runs a script of user actions against the project's plug-ins and prints, one line
// an event, what the user would see. Usage: standin.Host SCRIPT. One command a line, "#" starts a comment, values
// with spaces in "double quotes"; the design and the base commands are in HOST.md. The commands:
//   world FILE | context user=ID org=ID [lang=L] | param KEY|FORMID.KEY VALUE (an administrator sets a parameter)
//   open ENTITY PLUGINS [status=S] [pk=ID] [form=F] [app=A] [param.K=V] (a form; the one in front is its parent)
//   list ENTITY PLUGINS [tree] [form=F] [lookup] [multi] [useorg=ID] [parentform=F] [filter=EXPR] [treefilter=EXPR]
//   set FIELD VALUE [ROW] | addrow ENTRY | op KEY [var.K=V] | opplugin ENTITY OP CLASSES | controller ENTITY CLASSES
//   select PK,PK | node ID | expand [TREE] ID | check TREE ID[,ID] [off] | enter SEARCH TEXT | treebutton KEY
//   f7 FIELD [row=N] [pick=ID,ID] [useorg=ID] [org=ID,ID] | pick (the list picker in front returns its selection)
//   click KEY | item ITEMKEY [OPKEY] | link CONTROL FIELD [ROW] | tab KEY TABKEY | cell GRID FIELD ROW | row GRID ROW[,ROW]
//   search [scheme] FIELD=V,V ... | filtercolumn FIELD | filterf7 FIELD | filterrow GRID FIELD COMPARE [V,V] [or]
//   confirm CALLBACKID Yes|No|OK | callback ACTIONID [JSON | rows=PK,PK] | close | switch FORMID
//   import {JSON} | importbatch PLUGINS [ROWS] | importbasedata FIELD VALUE [key=K] [via=webapi] [org=ID] [row={JSON}]
//   export [FIELDS] | task CLASS | call CLASS.METHOD ARG... ("view" = the form in front, ENTITY:PK = a stored record)
//   print FIELD|cache.K|param.K|$status|$changed|$option|$tree ... | query ENTITY FIELDS [EXPR] | sql SELECT ...
package standin;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.base.AbstractBasedataController;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.schedule.executor.AbstractTask;

public class Host {
    static {
        // POI logs through the Log4j API: its simple logger, named here, keeps the search for a provider (and its
        // error line) out of what the runner prints
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    private static Host current;
    private static final AtomicInteger PAGES = new AtomicInteger();
    private static final ThreadLocal<Boolean> TASK_THREAD = ThreadLocal.withInitial(() -> false);
    private static final Pattern TOKEN = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+)");

    private final PrintStream out;
    private final List<String> lines = new ArrayList<>();
    private World world = new World();
    private Store store = new Store();
    private Path dir;
    private final List<FormView> views = new ArrayList<>();
    private final Map<String, Map<String, String>> pageCaches = new HashMap<>();
    private final Map<String, List<String>> opPlugins = new LinkedHashMap<>();
    private final List<Object[]> shown = new ArrayList<>();
    private final List<Object[]> confirms = new ArrayList<>();
    private final List<FormShowParameter> listBills = new ArrayList<>();
    private final Map<String, List<String>> controllers = new LinkedHashMap<>();
    private final Map<String, byte[]> tempFiles = new LinkedHashMap<>();

    private Host(PrintStream out) {
        this.out = out;
    }

    public static Host get() {
        if (current == null) {
            current = new Host(null);
        }
        return current;
    }

    public static String newPageId() { return "page" + PAGES.incrementAndGet(); }

    public static void main(String[] args) throws IOException {
        PrintStream utf8 = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        run(Paths.get(args[0]), utf8);
    }

    /** Runs a script; returns the lines it printed. */
    public static List<String> run(Path script, PrintStream out) throws IOException {
        current = new Host(out);
        RequestContext.setShared(new RequestContext());
        current.dir = script.toAbsolutePath().getParent();
        for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            String l = line.trim();
            if (!l.isEmpty() && !l.startsWith("#")) {
                current.execute(l);
            }
        }
        return current.lines;
    }

    public World world() { return world; }

    public Store store() { return store; }

    public Path dir() { return dir; }

    public Map<String, String> pageCache(String pageId) {
        return pageCaches.computeIfAbsent(pageId, k -> new LinkedHashMap<>());
    }

    public FormView top() {
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    public FormView view(String pageId) {
        return views.stream().filter(v -> v.getPageId().equals(pageId)).findFirst().orElse(null);
    }

    /** Prints a line the user sees; lines of a form other than the one in front name that form. */
    public void log(IFormView view, String line) {
        String text = view != null && view != top() && top() != null ? "[" + ((FormView) view).getFormId() + "] " + line : line;
        lines.add(text);
        if (out != null) {
            out.println(text);
        }
    }

    public void log(String line) { log(null, line); }

    public void closed(FormView view) { views.remove(view); }

    public void shown(FormView from, FormShowParameter p) { shown.add(new Object[] {from, p}); }

    /** The filters the base-data controllers registered on an entity add, asked from source. */
    public List<QFilter> controllerFilters(String entity, Object source, BasedataControllerSourceEnum sourceEnum, ListShowParameter p) {
        BaseDataCustomControllerEvent e = new BaseDataCustomControllerEvent(source, sourceEnum, p);
        for (String c : controllers.getOrDefault(entity, List.of())) {
            ((AbstractBasedataController) Classes.instance(c)).buildBaseDataCoreFilter(e);
        }
        return e.getQfilters();
    }

    /** Keeps a temp file; returns its download URL. */
    public String tempFile(String name, byte[] data) {
        String url = "tempfile/" + (tempFiles.size() + 1) + "/" + name;
        tempFiles.put(url, data);
        return url;
    }

    public Map<String, byte[]> tempFiles() { return tempFiles; }

    public void billShownFromList(FormShowParameter p) { listBills.add(p); }

    public boolean isBillShownFromList(FormShowParameter p) { return listBills.contains(p); }

    public void awaitConfirm(FormView from, ConfirmCallBackListener listener) {
        if (listener != null) {
            confirms.add(new Object[] {from, listener});
        }
    }

    public List<Object> opPlugins(String entity, String op) {
        return opPlugins.getOrDefault(entity + "/" + op, List.of()).stream().map(Classes::instance).collect(Collectors.toList());
    }

    // ---- commands

    private void execute(String line) {
        List<String> t = tokens(line);
        String cmd = t.get(0);
        try {
            switch (cmd) {
                case "world":
                    world = new World();
                    store = new Store();
                    world.load(dir.resolve(t.get(1)), store);
                    break;
                case "context":
                    context(options(t, 1));
                    break;
                case "open":
                    open(t);
                    break;
                case "set":
                    top().getModel().setValue(t.get(1), value(t.get(2)), t.size() > 3 ? Integer.parseInt(t.get(3)) : -1);
                    break;
                case "op":
                    op(t);
                    break;
                case "opplugin":
                    opPlugins.computeIfAbsent(t.get(1) + "/" + t.get(2), k -> new ArrayList<>()).addAll(List.of(t.get(3).split(",")));
                    break;
                case "controller":
                    controllers.computeIfAbsent(t.get(1), k -> new ArrayList<>()).addAll(List.of(t.get(2).split(",")));
                    break;
                case "list":
                    list(t);
                    break;
                case "select":
                    list().select(new ArrayList<>(List.of((Object[]) t.get(1).split(","))));
                    break;
                case "node":
                    list().clickNode(t.get(1));
                    break;
                case "expand":
                    if (t.size() > 2) {
                        expand(t.get(1), t.get(2));
                    } else {
                        list().expandNode(t.get(1));
                    }
                    break;
                case "check":
                    check(t.get(1), t.get(2), t.size() < 4 || !t.get(3).equals("off"));
                    break;
                case "enter":
                    enter(t.get(1), t.size() > 2 ? t.get(2) : "");
                    break;
                case "f7":
                    f7(t.get(1), options(t, 2));
                    break;
                case "link":
                    link(t.get(1), t.get(2), t.size() > 3 ? Integer.parseInt(t.get(3)) : 0);
                    break;
                case "search":
                    search(options(t, 1));
                    break;
                case "filtercolumn":
                    filterColumn(t.get(1));
                    break;
                case "filterf7":
                    filterF7(t.get(1));
                    break;
                case "tab":
                    tab(t.get(1), t.get(2));
                    break;
                case "cell":
                    cell(t.get(1), t.get(2), Integer.parseInt(t.get(3)));
                    break;
                case "row":
                    row(t.get(1), t.get(2));
                    break;
                case "import":
                    importRow(t, line);
                    break;
                case "importbatch":
                    importBatch(t.get(1), line);
                    break;
                case "treebutton":
                    list().fire("treeToolbarClick", new EventObject(top().getControl(t.get(1))));
                    break;
                case "importbasedata":
                    importBasedata(t, options(t, 3));
                    break;
                case "addrow":
                    top().getModel().createNewEntryRow(t.get(1));
                    break;
                case "export":
                    export(list(), t.size() > 1 ? t.get(1) : null);
                    break;
                case "click":
                    click(t.get(1));
                    break;
                case "switch":
                    views.stream().filter(v -> v.getFormId().equals(t.get(1))).reduce((a, b) -> b).ifPresent(v -> {
                        views.remove(v);
                        views.add(v);
                    });
                    break;
                case "pick":
                    pick();
                    break;
                case "filterrow":
                    filterRow(t);
                    break;
                case "item":
                    item(t.get(1), t.size() > 2 ? t.get(2) : "");
                    break;
                case "confirm":
                    confirm(t.get(1), t.get(2));
                    break;
                case "callback":
                    callback(t.get(1), t.size() > 2 ? value(line.substring(line.indexOf(t.get(1)) + t.get(1).length()).trim()) : null);
                    break;
                case "close":
                    top().closeByUser();
                    break;
                case "print":
                    for (String f : t.subList(1, t.size())) {
                        log("value " + f + " = " + Values.format(print(f)));
                    }
                    break;
                case "query":
                    query(t, line);
                    break;
                case "call":
                    call(t);
                    break;
                case "sql":
                    sql(line.substring(3).trim());
                    break;
                case "param":
                    param(t.get(1), BeBankServer.resolve(t.get(2)));
                    break;
                case "task":
                    task(t.get(1));
                    break;
                default:
                    throw new IllegalArgumentException("unknown command: " + line);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (RuntimeException e) {
            if (System.getenv("STANDIN_DEBUG") != null) {
                e.printStackTrace();
            }
            if (cmd.equals("world")) {
                throw e;
            }
            log("exception: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    static List<String> tokens(String line) {
        List<String> t = new ArrayList<>();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) {
            t.add(m.group(1) != null ? m.group(1).replace("\\\"", "\"") : m.group(2));
        }
        return t;
    }

    static Map<String, String> options(List<String> t, int from) {
        Map<String, String> o = new LinkedHashMap<>();
        for (String s : t.subList(from, t.size())) {
            int eq = s.indexOf('=');
            o.put(eq < 0 ? s : s.substring(0, eq), eq < 0 ? "" : s.substring(eq + 1));
        }
        return o;
    }

    /** A script value: null, a JSON value (whole numbers as Long), else the text itself. */
    static Object value(String s) {
        if (s.equals("null")) {
            return null;
        }
        if (s.startsWith("{") || s.startsWith("[") || s.startsWith("\"") || s.matches("-?\\d+(\\.\\d+)?|true|false")) {
            Object v = JSON.parse(s, Feature.OrderedField);
            return v instanceof Integer ? Long.valueOf((Integer) v) : v;
        }
        return s;
    }

    private void context(Map<String, String> o) {
        RequestContext c = RequestContext.get().copy();
        if (o.containsKey("user")) {
            c.setCurrUserId(Long.parseLong(o.get("user")));
        }
        if (o.containsKey("org")) {
            c.setOrgId(Long.parseLong(o.get("org")));
        }
        if (o.containsKey("lang")) {
            c.setLang(o.get("lang"));
        }
        RequestContext.setShared(c);
    }

    private void open(List<String> t) {
        String entity = t.get(1);
        Map<String, String> o = options(t, 3);
        String formId = o.getOrDefault("form", entity);
        FormShowParameter p = pendingShow(formId);
        if (p == null) {
            p = new BaseShowParameter();
            p.setFormId(formId);
        }
        configure(p, o);
        FormView parent = top();
        if (parent != null && p.getParentPageId() == null) {
            p.setParentPageId(parent.getPageId());
            p.setParentFormId(parent.getFormId());
        }
        FormView view = new FormView(p, entity, parent);
        addPlugins(view, t.get(2));
        views.add(view);
        view.open();
    }

    /** The show parameter of the form the view in front last showed with this form id, if any. */
    public FormShowParameter pendingShow(String formId) {
        for (int i = shown.size() - 1; i >= 0; i--) {
            FormShowParameter p = (FormShowParameter) shown.get(i)[1];
            if (shown.get(i)[0] == top() && formId.equals(p.getFormId())) {
                shown.remove(i);
                return p;
            }
        }
        return null;
    }

    public void configure(FormShowParameter p, Map<String, String> o) {
        if (o.containsKey("status")) {
            p.setStatus(OperationStatus.valueOf(o.get("status")));
        }
        if (o.containsKey("pk") && p instanceof BillShowParameter) {
            ((BillShowParameter) p).setPkId(Values.pk(o.get("pk")));
            if (!o.containsKey("status") && p.getStatus() == OperationStatus.ADDNEW) {
                p.setStatus(OperationStatus.EDIT);
            }
        }
        if (o.containsKey("app")) {
            p.setAppId(o.get("app"));
        }
        o.forEach((k, v) -> {
            if (k.startsWith("param.")) {
                p.setCustomParam(k.substring("param.".length()), value(v));
            }
        });
    }

    public void addPlugins(FormView view, String names) {
        if (!names.equals("-")) {
            for (String n : names.split(",")) {
                view.addPlugin(Classes.instance(n));
            }
        }
    }

    private ListView list() {
        if (!(top() instanceof ListView)) {
            throw new IllegalArgumentException("the form in front is not a list");
        }
        return (ListView) top();
    }

    private void list(List<String> t) {
        String entity = t.get(1);
        Map<String, String> o = options(t, 3);
        String formId = o.getOrDefault("form", "bos_list");
        FormShowParameter shown = pendingShow(formId);
        ListShowParameter p = shown instanceof ListShowParameter ? (ListShowParameter) shown : new ListShowParameter();
        if (shown != null && p != shown) {
            shown.getCustomParams().forEach(p::setCustomParam);
        }
        p.setFormId(formId);
        p.setBillFormId(entity);
        p.setLookUp(p.isLookUp() || o.containsKey("lookup"));
        p.setMultiSelect(p.isMultiSelect() || o.containsKey("multi"));
        if (o.containsKey("useorg")) {
            p.setUseOrgId(Long.parseLong(o.get("useorg")));
        }
        if (o.containsKey("parentform")) {
            p.setParentFormId(o.get("parentform")); // the form the list was opened from
        }
        if (o.containsKey("treefilter")) {
            p.getTreeFilterParameter().getQFilters().add(QFilter.of(o.get("treefilter")));
        }
        if (o.containsKey("filter")) {
            p.getListFilterParameter().getQFilters().add(QFilter.of(o.get("filter")));
        }
        configure(p, o);
        ListView view = new ListView(p, top(), o.containsKey("tree"));
        addPlugins(view, t.get(2));
        views.add(view);
        view.open();
    }

    /**
     * The user opens the F7 of a field: beforeF7Select, the base-data controllers; prints the filter and rows. The
     * picked rows go to the F7's close callback when a plug-in set one, else into the field (then afterF7Select).
     */
    private void f7(String field, Map<String, String> o) {
        FormView view = top();
        int row = o.containsKey("row") ? Integer.parseInt(o.get("row")) : -1;
        BasedataEdit edit = view.getControl(field);
        IDataEntityProperty prop = view.getModel().getProperty(field);
        String entry = prop.getParent() instanceof kd.bos.entity.EntryType ? prop.getParent().getName() : null;
        DynamicObject owner = entry == null ? view.getModel().getDataEntity()
                : view.getModel().getEntryRowEntity(entry, row < 0 ? view.getModel().getEntryCurrentRowIndex(entry) : row);
        String entity = owner == null ? null : Values.baseEntity(prop, owner);
        ListShowParameter p = ShowFormHelper.createShowListForm(entity, prop instanceof MulBasedataProp);
        p.setParentPageId(view.getPageId());
        p.setParentFormId(view.getFormShowParameter().getFormId());
        if (o.containsKey("useorg")) {
            p.setUseOrgId(Long.parseLong(o.get("useorg")));
        }
        if (o.containsKey("org")) {
            List<Long> orgs = new ArrayList<>();
            for (String org : o.get("org").split(",")) {
                orgs.add(Long.parseLong(org));
            }
            p.getListFilterParameter().getQFilters().add(orgs.size() == 1 ? BaseDataServiceHelper.getBaseDataFilter(entity, orgs.get(0))
                    : BaseDataServiceHelper.getBaseDataFilter(entity, orgs, true));
        }
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, row, p);
        edit.listenersOf(BeforeF7SelectListener.class).forEach(l -> l.beforeF7Select(e));
        if (e.isCancel()) {
            log(view, "cancel: f7 " + field);
            return;
        }
        p = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().getQFilters());
        filters.add(p.getListFilterParameter().getFilter());
        filters.addAll(e.getCustomQFilters());
        ListView f7 = new ListView(p, view, false);
        filters.addAll(controllerFilters(entity, f7.getControl("billlistap"), BasedataControllerSourceEnum.F7, p));
        filters.removeIf(java.util.Objects::isNull);
        log(view, "f7 " + field + " filter: " + (filters.isEmpty() ? "none" : filters.stream().map(QFilter::toString).collect(Collectors.joining(" and "))));
        if (!p.getTreeFilterParameter().getQFilters().isEmpty()) {
            log(view, "f7 " + field + " tree filter: " + p.getTreeFilterParameter().getQFilters().stream().map(QFilter::toString).collect(Collectors.joining(" and ")));
        }
        if (!p.getCustomParams().isEmpty()) {
            log(view, "f7 " + field + " params: " + Values.format(p.getCustomParams()));
        }
        log(view, "f7 " + field + " rows: " + Query.objects(entity, filters.toArray(new QFilter[0]), null).stream()
                .map(x -> Values.format(x.getPkValue())).collect(Collectors.joining(", ")));
        if (o.containsKey("pick")) {
            List<Object> picked = new ArrayList<>(List.of((Object[]) o.get("pick").split(",")));
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            picked.forEach(pk -> rows.add(new ListSelectedRow(Values.pk(pk))));
            if (p.getCloseCallBack() != null) {
                view.closedCallBack(p.getCloseCallBack(), rows);
                return;
            }
            view.getModel().setValue(field, prop instanceof MulBasedataProp ? picked : picked.get(0), row);
            AfterF7SelectEvent after = new AfterF7SelectEvent(edit);
            edit.listenersOf(AfterF7SelectListener.class).forEach(l -> l.afterF7Select(after));
        }
    }

    /** The user clicks a hyperlink cell of a grid (or of the list). */
    private void link(String control, String field, int row) {
        FormView view = top();
        Control c = view.getControl(control);
        HyperLinkClickEvent e = new HyperLinkClickEvent(c, field, row);
        c.listenersOf(HyperLinkClickListener.class).forEach(l -> l.hyperLinkClick(e));
        if (view instanceof ListView && control.equals("billlistap")) {
            HyperLinkClickArgs args = new HyperLinkClickArgs(c, e);
            view.fire("billListHyperLinkClick", args);
            if (args.isCancel()) {
                log(view, "cancel: link " + field);
            }
        }
    }

    /**
     * The user searches with the list's filter panel: FIELD=V1,V2 per common filter; "search scheme FIELD=V ..." runs
     * a filter scheme instead (its conditions always hold a value, empty when none is given).
     */
    private void search(Map<String, String> o) {
        ListView view = list();
        boolean scheme = o.containsKey("scheme");
        o.remove("scheme");
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        o.forEach((field, values) -> {
            List<Object> v = values.isEmpty() ? new ArrayList<>() : new ArrayList<>(List.of((Object[]) values.split(",")));
            if (scheme && v.isEmpty()) {
                v.add("");
            }
            if (!scheme) {
                view.getControlFilters().setFilter(field, pks(field, v));
            }
            Map<String, List<Object>> f = new LinkedHashMap<>();
            f.put("FieldName", new ArrayList<>(List.of(field)));
            f.put("Value", v);
            custom.add(f);
        });
        Map<String, List<Map<String, List<Object>>>> values = new LinkedHashMap<>();
        values.put(scheme ? "schemefilter" : "customfilter", custom);
        view.fire("filterContainerSearchClick", new FilterContainerSearchClickArgs(view, new SearchClickEvent(values)));
        for (String field : o.keySet()) {
            view.getControlFilters().setFilter(field, pks(field, custom.stream().filter(f -> f.get("FieldName").contains(field))
                    .findFirst().map(f -> f.get("Value")).orElse(new ArrayList<>())));
        }
        view.load();
    }

    /** The values the list filters by: those of an id field ("x.id") as pks (the client sends text). */
    private static List<Object> pks(String field, List<Object> values) {
        List<Object> list = new ArrayList<>();
        values.forEach(v -> list.add(field.endsWith(".id") ? Values.pk(v) : v));
        return list;
    }

    /** The user opens the choices of a filter-panel column. */
    private void filterColumn(String field) {
        ListView view = list();
        Object column = view.getCommonFilterColumns().stream().filter(c -> field.equals(c.getFieldName())).findFirst()
                .orElse(new kd.bos.filter.CommonFilterColumn(field, new ArrayList<>()));
        SetFilterEvent e = new SetFilterEvent(column, field, new ArrayList<>());
        view.fire("filterColumnSetFilter", e);
        view.getCommonFilterColumns().stream().filter(c -> c instanceof CommonFilterColumn && field.equals(c.getFieldName()))
                .forEach(c -> ((CommonFilterColumn) c).getSetFilterListeners().forEach(l -> l.accept(e)));
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        log(view, "filter " + field + ": " + all.stream().map(QFilter::toString).collect(Collectors.joining(" and ")));
    }

    /** The user opens the F7 of a filter-panel column. */
    private void filterF7(String field) {
        ListView view = list();
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(view, field);
        view.fire("filterContainerBeforeF7Select", e);
        log(view, "f7 " + field + " filter: " + e.getQfilters().stream().map(QFilter::toString).collect(Collectors.joining(" and ")));
    }

    /** The user expands a node of a form's tree: its query listeners load the children. */
    private void expand(String tree, String nodeId) {
        kd.bos.form.control.TreeView tv = top().getControl(tree);
        kd.bos.entity.tree.TreeNode n = tv.nodes().get(nodeId);
        tv.queryTreeNodeChildren(n == null ? null : n.getParentid(), nodeId);
    }

    /** The user checks (or unchecks) nodes of a tree: they join (or leave) its selection, then treeNodeCheck. */
    private void check(String tree, String ids, boolean on) {
        kd.bos.form.control.TreeView tv = top().getControl(tree);
        for (String id : ids.split(",")) {
            kd.bos.entity.tree.TreeNode n = tv.nodes().getOrDefault(id, new kd.bos.entity.tree.TreeNode(null, id, null));
            tv.getTreeState().check(n, on);
            tv.listenersOf(kd.bos.form.control.events.TreeNodeCheckListener.class).forEach(l -> l.treeNodeCheck(
                    new kd.bos.form.control.events.TreeNodeCheckEvent(tv, n.getParentid(), id, on)));
        }
    }

    /** The user types a text in a search box and presses Enter. */
    private void enter(String key, String text) {
        kd.bos.form.control.Search search = top().getControl(key);
        search.listenersOf(kd.bos.form.control.events.SearchEnterListener.class).forEach(l -> l.search(
                new kd.bos.form.control.events.SearchEnterEvent(search, text)));
    }

    /** The user selects a tab. */
    private void tab(String key, String tabKey) {
        Tab tab = top().getControl(key);
        tab.setCurrentTab(tabKey);
        tab.listenersOf(TabSelectListener.class).forEach(l -> l.tabSelected(new TabSelectEvent(tab, tabKey)));
    }

    /** The user clicks a cell of a grid. */
    private void cell(String grid, String field, int row) {
        Control c = top().getControl(grid);
        c.listenersOf(CellClickListener.class).forEach(l -> l.cellClick(new CellClickEvent(c, field, row)));
    }

    /** The user clicks a row of an entry grid (ROW,ROW: adds rows to the selection): the last is the current row. */
    private void row(String grid, String rows) {
        AbstractGrid c = top().getControl(grid);
        int[] selected = java.util.Arrays.stream(rows.split(",")).mapToInt(Integer::parseInt).toArray();
        c.selectRows(selected);
        for (int row : selected) {
            c.listenersOf(RowClickEventListener.class).forEach(l -> l.entryRowClick(new RowClickEvent(c, row)));
        }
    }

    /** One row is imported into the form in front: "import {JSON}" fires beforeImportData and prints the outcome. */
    private void importRow(List<String> t, String line) {
        FormView view = top();
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) value(line.substring(line.indexOf('{')));
        BeforeImportDataEventArgs e = new BeforeImportDataEventArgs(view, data);
        view.fire("beforeImportData", e);
        log(view, e.isCancel() ? "cancel: import: " + e.getCancelMessage() : "import: " + Values.format(data));
    }

    /** A batch import of the rows [JSON array] through import plug-ins: beforeSave, then the rows it keeps print. */
    private void importBatch(String plugins, String line) {
        com.alibaba.fastjson.JSONArray rows = JSON.parseArray(line.substring(line.indexOf('[')), Feature.OrderedField);
        List<ImportBillData> data = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            data.add(new ImportBillData(i + 1, rows.getJSONObject(i)));
        }
        ImportLogger logger = new ImportLogger();
        java.lang.reflect.Method beforeSave;
        try {
            beforeSave = BatchImportPlugin.class.getDeclaredMethod("beforeSave", List.class, ImportLogger.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
        for (String n : plugins.split(",")) {
            Events.invoke(beforeSave, Classes.instance(n), data, logger);
        }
        data.forEach(d -> log("import: " + Values.format(d.getData())));
    }

    /**
     * The platform found base data for a cell of an imported row: "importbasedata FIELD VALUE [key=number]
     * [via=webapi] [row={JSON}]" searches the field's entity by the key, fires queryImportBasedata, prints the hits.
     */
    private void importBasedata(List<String> t, Map<String, String> o) {
        FormView view = top();
        String field = t.get(1);
        IDataEntityProperty prop = view.getModel().getProperty(field);
        @SuppressWarnings("unchecked")
        Map<String, Object> row = o.containsKey("row") ? (Map<String, Object>) value(o.get("row")) : new LinkedHashMap<>();
        String typeField = prop instanceof ItemClassProp ? ((ItemClassProp) prop).getTypePropName() : null;
        String entity = typeField != null ? String.valueOf(row.get(typeField))
                : prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId() : ((BasedataProp) prop).getBaseEntityId();
        String key = o.getOrDefault("key", "number");
        List<Object> hits = new ArrayList<>();
        Query.objects(entity, new QFilter[] {new QFilter(key, "=", t.get(2))}, null).forEach(x -> hits.add(x.getPkValue()));
        Map<kd.bos.entity.datamodel.BasedataItem, List<Object>> result = new LinkedHashMap<>();
        result.put(new kd.bos.entity.datamodel.BasedataItem(entity, field, key, t.get(2),
                o.containsKey("org") ? Long.valueOf(o.get("org")) : null), hits);
        Object source = "webapi".equals(o.get("via")) ? new kd.bos.form.operate.webapi.RowMapper(row)
                : new kd.bos.form.operate.imptapi.RowMapper(row);
        view.fire("queryImportBasedata", new QueryImportBasedataEventArgs(source, result));
        log(view, "import " + field + ": " + Values.format(result.values().iterator().next()));
    }

    /**
     * The list in front is exported: beforeQueryOfExport, the records (selected, else all), afterQueryOfExport;
     * prints the exported fields of each record, or the fields given ("export number,entry.field"). Then the file of
     * the list's columns is written (standin.Xlsx), afterExportFile may rewrite it; prints "xlsx: " and each of its rows.
     */
    private void export(ListView view, String printed) throws IOException {
        BeforeQueryOfExportEvent before = new BeforeQueryOfExportEvent(view, view.fields());
        view.fire("beforeQueryOfExport", before);
        List<QFilter> filters = new ArrayList<>();
        if (!view.getSelectedRows().isEmpty()) {
            filters.add(new QFilter("id", "in", List.of(view.getSelectedRows().getPrimaryKeyValues())));
        }
        DynamicObject[] rows = Query.objects(view.getBillFormId(), filters.toArray(new QFilter[0]), null).toArray(new DynamicObject[0]);
        view.fire("afterQueryOfExport", new AfterQueryOfExportEvent(view, rows));
        for (DynamicObject r : rows) {
            log(view, "export: " + Query.parseFields(printed != null ? printed : before.getSelectFields()).stream().map(s -> {
                List<Object> v = Filters.values(r, s.path, null);
                return s.name + "=" + Values.format(v.size() == 1 ? v.get(0) : v);
            }).collect(Collectors.joining(", ")));
        }
        java.io.File file = Xlsx.write(view.getBillFormId(), view.columns(), rows);
        view.fire("afterExportFile", new kd.bos.form.events.ExportFileEvent(view, file));
        for (String row : Xlsx.read(file)) {
            log(view, "xlsx: " + row);
        }
    }

    private void op(List<String> t) {
        OperateOption option = OperateOption.create();
        options(t, 2).forEach((k, v) -> {
            if (k.startsWith("var.")) {
                option.setVariableValue(k.substring(4), v);
            }
        });
        top().doOperation(t.get(1), option);
    }

    private void click(String key) {
        Control c = top().getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(c);
        List<ClickListener> listeners = c.listenersOf(ClickListener.class);
        listeners.forEach(l -> l.beforeClick(before));
        if (before.isCancel()) {
            log("cancel: click " + key);
            return;
        }
        listeners.forEach(l -> l.click(new EventObject(c)));
    }

    /** The user confirms the rows selected in the list picker in front: they go back to its parent, it closes. */
    private void pick() {
        ListView view = list();
        view.returnDataToParent(view.getSelectedRows());
        view.close();
    }

    /** The user enters a row in a filter grid: filterrow GRID FIELD COMPARE [VALUE,VALUE] [or]. */
    private void filterRow(List<String> t) {
        kd.bos.form.control.FilterGrid grid = top().getControl(t.get(1));
        kd.bos.entity.filter.FilterCondition c = grid.getFilterGridState().getFilterCondition();
        if (c == null) {
            c = new kd.bos.entity.filter.FilterCondition();
            grid.getFilterGridState().setFilterCondition(c);
        }
        kd.bos.entity.filter.SimpleFilterRow r = new kd.bos.entity.filter.SimpleFilterRow();
        r.setFieldName(t.get(2));
        r.setCompareType(kd.bos.entity.filter.CompareTypeEnum.byId(t.get(3)).getId());
        List<String> rest = new ArrayList<>(t.subList(4, t.size()));
        if (!rest.isEmpty() && rest.get(rest.size() - 1).equals("or")) {
            r.setLogic("or");
            rest.remove(rest.size() - 1);
        }
        if (!rest.isEmpty()) {
            r.setValue(new ArrayList<>(List.of(rest.get(0).split(","))));
        }
        c.getFilterRow().add(r);
    }

    private void item(String itemKey, String opKey) {
        FormView view = top();
        List<ItemClickListener> listeners = new ArrayList<>();
        for (Object p : view.getPlugIns()) {
            if (p instanceof ItemClickListener && view.receivesItemClicks(p)) {
                listeners.add((ItemClickListener) p);
            }
        }
        Control toolbar = view.getControl("toolbarap");
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, opKey);
        listeners.forEach(l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            log("cancel: item " + itemKey);
            return;
        }
        listeners.forEach(l -> l.itemClick(new ItemClickEvent(toolbar, itemKey, opKey)));
        if (!opKey.isEmpty()) {
            view.doOperation(opKey, OperateOption.create());
        }
    }

    private void confirm(String callbackId, String answer) {
        for (int i = confirms.size() - 1; i >= 0; i--) {
            ConfirmCallBackListener l = (ConfirmCallBackListener) confirms.get(i)[1];
            if (l.getCallBackId().equals(callbackId)) {
                FormView from = (FormView) confirms.remove(i)[0];
                MessageBoxResult result = answer.equalsIgnoreCase("OK") ? MessageBoxResult.Yes : MessageBoxResult.valueOf(answer);
                MessageBoxClosedEvent e = new MessageBoxClosedEvent(from, callbackId, result);
                if (l.getPlugin() != null) {
                    l.getPlugin().confirmCallBack(e);
                } else {
                    from.fire("confirmCallBack", e);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no confirm is waiting for callback " + callbackId);
    }

    private void callback(String actionId, Object data) {
        FormView view = top();
        CloseCallBack cb = null;
        for (int i = shown.size() - 1; i >= 0 && cb == null; i--) {
            FormShowParameter p = (FormShowParameter) shown.get(i)[1];
            if (shown.get(i)[0] == view && p.getCloseCallBack() != null && actionId.equals(p.getCloseCallBack().getActionId())) {
                cb = p.getCloseCallBack();
            }
        }
        if (data instanceof String && ((String) data).startsWith("rows=")) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (String pk : ((String) data).substring("rows=".length()).split(",")) {
                rows.add(new ListSelectedRow(Values.pk(pk)));
            }
            data = rows;
        }
        view.closedCallBack(cb != null ? cb : new CloseCallBack((Object) null, actionId), data);
    }

    /** A value the user sees: FIELD, cache.KEY, param.KEY, $status, $changed, $option, or $tree (the tree: "id text [children]", a leaf "id text (leaf)"). */
    private Object print(String f) {
        FormView view = top();
        if (f.startsWith("cache.")) {
            return view.getPageCache().get(f.substring("cache.".length()));
        }
        if (f.startsWith("param.")) {
            return view.getFormShowParameter().getCustomParam(f.substring("param.".length()));
        }
        if (f.equals("$status")) {
            return view.getFormShowParameter().getStatus();
        }
        if (f.equals("$changed")) {
            return view.getModel().getDataChanged();
        }
        if (f.equals("$option")) {
            return view.lastOption() == null ? null : view.lastOption().getVariables();
        }
        if (f.equals("$tree")) {
            List<kd.bos.entity.tree.TreeNode> nodes = ((kd.bos.form.control.TreeView) view.getControl("treeview")).roots();
            if (nodes.isEmpty() && view instanceof ListView && ((ListView) view).isTree()) {
                nodes = List.of(((ListView) view).getTreeListView().getTreeModel().getRoot());
            }
            return nodes.stream().map(Host::tree).collect(Collectors.joining(", "));
        }
        kd.bos.dataentity.metadata.IDataEntityProperty p = view.getModel().getDataEntityType().findProperty(f);
        if (p != null && p.getParent() instanceof kd.bos.entity.EntryType) {
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < view.getModel().getEntryRowCount(p.getParent().getName()); i++) {
                values.add(view.getModel().getValue(f, i));
            }
            return values;
        }
        return view.getModel().getValue(f);
    }

    /**
     * Code outside the project calls one of its public static methods: "call CLASS.METHOD ARG ..." (view = the form
     * in front, ENTITY:PK = that stored record, null; other values are converted to the parameter's type); prints
     * "result: X" (nothing for void).
     */
    private void call(List<String> t) {
        String target = t.get(1);
        Class<?> type = Classes.find(target.substring(0, target.lastIndexOf('.')));
        String name = target.substring(target.lastIndexOf('.') + 1);
        List<String> args = t.subList(2, t.size());
        java.lang.reflect.Method method = java.util.Arrays.stream(type.getMethods())
                .filter(m -> m.getName().equals(name) && m.getParameterCount() == args.size()).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no method " + target + " with " + args.size() + " arguments"));
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            Class<?> p = method.getParameterTypes()[i];
            String a = args.get(i);
            if (a.equals("null")) {
                values[i] = null;
            } else if (p.isAssignableFrom(FormView.class) && a.equals("view")) {
                values[i] = top();
            } else if (p == DynamicObject.class) {
                values[i] = store.find(a.substring(0, a.lastIndexOf(':')), a.substring(a.lastIndexOf(':') + 1));
            } else if (p == java.util.Date.class) {
                values[i] = Values.toDate(a);
            } else if (p == Long.class || p == long.class) {
                values[i] = Values.toLong(a);
            } else {
                values[i] = p == String.class ? a : value(a);
            }
        }
        Object result = Events.invoke(method, null, values);
        if (method.getReturnType() != void.class) {
            log("result: " + Values.format(result));
        }
    }

    /** "sql SELECT ...": prints the rows of a query on the stand-in's database, "row: column=value, ...". */
    private void sql(String select) {
        Sql.query(select, null, rs -> {
            java.sql.ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                List<String> cells = new ArrayList<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    cells.add(meta.getColumnLabel(i).toLowerCase() + "=" + Values.format(rs.getObject(i)));
                }
                log("row: " + String.join(", ", cells));
            }
            return null;
        });
    }

    /** The administrator sets a parameter: "KEY" a public one, "FORMID.KEY" one of a form. */
    private void param(String key, String value) {
        JSONObject params = world.json().getJSONObject("params");
        if (params == null) {
            world.json().put("params", params = new JSONObject());
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            String form = key.substring(0, dot);
            if (params.getJSONObject(form) == null) {
                params.put(form, new JSONObject());
            }
            params.getJSONObject(form).put(key.substring(dot + 1), value);
        } else {
            params.put(key, value);
        }
    }

    /** The scheduler runs a task: its execute in a thread of its own with the request context set; what the task logs is printed. */
    private void task(String name) {
        AbstractTask task = (AbstractTask) Classes.instance(name);
        RequestContext context = RequestContext.get().copy();
        RuntimeException[] failure = new RuntimeException[1];
        Thread thread = new Thread(() -> {
            RequestContext.set(context);
            TASK_THREAD.set(true);
            try {
                // The task's parameter map is always empty here, whereas the platform's scheduler
                // passes execute the parameters set on the job.
                task.execute(context, new HashMap<>());
            } catch (RuntimeException e) {
                failure[0] = e;
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        log("task " + name + ": done");
    }

    /** A line the platform log gets (LogFactory): printed when a task the runner runs wrote it. */
    public static void platformLog(String level, String line) {
        // Lines written outside a task that the runner started are dropped here, whereas the
        // platform's logger records them from any thread that writes them.
        if (TASK_THREAD.get() && current != null) {
            current.log("log " + level + ": " + line);
        }
    }

    /** A tree node as the user sees it: "id text [children]"; a node shown as a leaf (no expander) "id text (leaf)". */
    private static String tree(kd.bos.entity.tree.TreeNode n) {
        return n.getId() + " " + n.getText() + (n.isLeaf() ? " (leaf)" : "") + (n.getChildren() == null || n.getChildren().isEmpty() ? ""
                : " [" + n.getChildren().stream().map(Host::tree).collect(Collectors.joining(", ")) + "]");
    }

    private void query(List<String> t, String line) {
        String rest = line.substring(line.indexOf(t.get(2)) + t.get(2).length()).trim();
        QFilter[] filters = rest.isEmpty() ? null : new QFilter[] {QFilter.of(rest)};
        for (DynamicObject row : Query.rows(t.get(1), t.get(2), filters, null, -1)) {
            log("row: " + row.values().entrySet().stream().map(e -> e.getKey() + "=" + Values.format(e.getValue()))
                    .collect(Collectors.joining(", ")));
        }
    }
}
