// The stand-in host's SQL: an H2 database that holds, while a statement runs, the store's entities that declare a
// table ("$table"; fid and f<field> columns, localetext in <table>_L, entries with their own "$table"), besides the
// world's own "sql" tables. Before a statement the entities are written to it; after a write they are read back.
package standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

/**
 * Unlike the platform, where entity data lives in the database itself, records here live in the
 * store. So query, update and batch each rebuild the tables from the store before they run, and
 * update and batch then replace the store's tabled records with what the tables hold. run skips
 * both steps.
 */
public final class Sql {
    private static final AtomicInteger DATABASES = new AtomicInteger();

    private Sql() {
    }

    /** A new empty database for a world. */
    public static Connection open() {
        try {
            return DriverManager.getConnection("jdbc:h2:mem:standin" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Connection conn() { return Host.get().world().connection(); }

    public static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        push();
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    public static DataSet dataSet(String sql, Object[] params) {
        return query(sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                names.add(meta.getColumnLabel(i).toLowerCase());
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] r = new Object[names.size()];
                for (int i = 0; i < r.length; i++) {
                    r[i] = rs.getObject(i + 1);
                }
                rows.add(r);
            }
            return new MemDataSet(names, rows);
        });
    }

    public static int update(String sql, Object[] params) {
        push();
        try (PreparedStatement ps = prepare(sql, params)) {
            int n = ps.executeUpdate();
            pull();
            return n;
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    public static int[] batch(String sql, List<Object[]> params) {
        push();
        try (PreparedStatement ps = prepare(sql, null)) {
            for (Object[] p : params) {
                bind(ps, p);
                ps.addBatch();
            }
            int[] n = ps.executeBatch();
            pull();
            return n;
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    /** Runs the world's own statements. */
    public static void run(List<String> statements) {
        try (Statement st = conn().createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("world SQL failed: " + e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        String text = sql.trim();
        if (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1);
        }
        PreparedStatement ps = conn().prepareStatement(text);
        if (params != null) {
            bind(ps, params);
        }
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, column(params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i]));
        }
    }

    private static Object column(Object v) {
        if (v instanceof DynamicObject) {
            return Values.pk(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof LocaleString || v instanceof Character || v instanceof RequestContext.Lang) {
            return v.toString();
        }
        return v;
    }

    // ---- the store's entities in the database

    private static List<MainEntityType> tabled() {
        List<MainEntityType> list = new ArrayList<>();
        for (String name : Host.get().world().entityNames()) {
            MainEntityType t = Host.get().world().type(name);
            if (t.getAlias() != null) {
                list.add(t);
            }
        }
        return list;
    }

    private static String sqlType(IDataEntityProperty p) {
        if (p instanceof BasedataProp || p instanceof LongProp) {
            return "BIGINT";
        }
        if (p instanceof IntegerProp) {
            return "INT";
        }
        if (p instanceof DecimalProp) {
            return "DECIMAL(38,10)";
        }
        if (p instanceof DateTimeProp) {
            return "TIMESTAMP";
        }
        return "VARCHAR(4000)";
    }

    private static boolean localized(IDataEntityProperty p) { return p instanceof TextProp && ((TextProp) p).isLocalized(); }

    private static List<IDataEntityProperty> columns(EntityType t) {
        List<IDataEntityProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            if (!(p instanceof EntryProp || p instanceof MulBasedataProp || localized(p)) && p.getAlias() != null) {
                list.add(p);
            }
        }
        return list;
    }

    private static void push() {
        try (Statement st = conn().createStatement()) {
            for (MainEntityType t : tabled()) {
                writeTable(st, t, t.getAlias(), null);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeTable(Statement st, EntityType t, String table, String parentColumn) throws SQLException {
        List<IDataEntityProperty> cols = columns(t);
        StringBuilder create = new StringBuilder("CREATE TABLE " + table + " (");
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : cols) {
            names.add(p.getAlias());
            create.append(names.size() > 1 ? ", " : "").append(p.getAlias()).append(' ').append(sqlType(p));
        }
        if (parentColumn != null) {
            names.add(parentColumn);
            create.append(", ").append(parentColumn).append(" BIGINT");
        }
        // Because every push drops and recreates the table, it holds only what the store holds at
        // that moment. Rows written by SQL last only if pull has copied them into the store.
        st.execute("DROP TABLE IF EXISTS " + table);
        st.execute(create.append(')').toString());
        List<IDataEntityProperty> texts = new ArrayList<>();
        t.getProperties().forEach(p -> {
            if (localized(p)) {
                texts.add(p);
            }
        });
        if (!texts.isEmpty()) {
            st.execute("DROP TABLE IF EXISTS " + table + "_L");
            StringBuilder l = new StringBuilder("CREATE TABLE " + table + "_L (fpkid VARCHAR(100), fid BIGINT, flocaleid VARCHAR(20)");
            texts.forEach(p -> l.append(", ").append(p.getAlias()).append(" VARCHAR(4000)"));
            st.execute(l.append(')').toString());
        }
        for (DynamicObject raw : rows(t, parentColumn)) {
            insert(table, names, cols, raw, parentColumn);
            if (!texts.isEmpty()) {
                List<String> ln = new ArrayList<>(List.of("fpkid", "fid", "flocaleid"));
                // Only one zh_CN row is written per record, with fpkid made of the pk plus
                // "_zh_CN", and readTable reads only that locale back. Text in other locales is
                // therefore lost on the round trip, unlike the platform's multilingual tables,
                // which hold a row per locale.
                List<Object> lv = new ArrayList<>(List.of(raw.getPkValue() + "_zh_CN", Values.pk(raw.getPkValue()), "zh_CN"));
                for (IDataEntityProperty p : texts) {
                    ln.add(p.getAlias());
                    Object v = raw.values().get(p.getName());
                    lv.add(v == null ? null : v.toString());
                }
                exec("INSERT INTO " + table + "_L (" + String.join(",", ln) + ") VALUES (" + "?,".repeat(ln.size() - 1) + "?)", lv);
            }
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getAlias() != null) {
                writeTable(st, ((EntryProp) p).getItemType(), ((EntryProp) p).getItemType().getAlias(), "fid");
            }
        }
    }

    /** The raw records of a main type, or the raw rows (with their owner) of an entry type. */
    private static List<DynamicObject> rows(EntityType t, String parentColumn) {
        List<DynamicObject> list = new ArrayList<>();
        if (parentColumn == null) {
            list.addAll(Host.get().store().table(t.getName()).values());
            return list;
        }
        EntityType owner = (EntityType) t.getParent();
        for (DynamicObject o : rows(owner, owner.getParent() == null ? null : "fid")) {
            Object rowsValue = o.values().get(t.getName());
            if (rowsValue instanceof DynamicObjectCollection) {
                list.addAll((DynamicObjectCollection) rowsValue);
            }
        }
        return list;
    }

    private static void insert(String table, List<String> names, List<IDataEntityProperty> cols, DynamicObject raw, String parentColumn) {
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty p : cols) {
            Object v = raw.values().get(p.getName());
            if (v == null) {
                v = p instanceof BasedataProp ? 0L : p instanceof BooleanProp ? Boolean.FALSE : ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getDefaultValue();
            }
            values.add(column(v));
        }
        if (parentColumn != null) {
            Object parent = raw.getParent() instanceof DynamicObject ? ((DynamicObject) raw.getParent()).getPkValue() : null;
            values.add(Values.pk(parent));
        }
        exec("INSERT INTO " + table + " (" + String.join(",", names) + ") VALUES (" + "?,".repeat(names.size() - 1) + "?)", values);
    }

    private static void exec(String sql, List<Object> values) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            bind(ps, values.toArray());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pull() {
        for (MainEntityType t : tabled()) {
            Map<Object, DynamicObject> table = Host.get().store().table(t.getName());
            Map<Object, DynamicObject> read = readTable(t, t.getAlias(), null);
            // Store records of a tabled entity that the SQL deleted are dropped here. For the
            // rest, the values read back overwrite the stored ones, while properties with no
            // column, such as multi-select base data, keep their stored values.
            table.keySet().retainAll(read.keySet());
            read.forEach((pk, row) -> {
                DynamicObject raw = table.get(pk);
                if (raw == null) {
                    table.put(pk, row);
                } else {
                    raw.values().putAll(row.values());
                }
            });
        }
    }

    private static Map<Object, DynamicObject> readTable(EntityType t, String table, String parentColumn) {
        Map<Object, DynamicObject> read = new LinkedHashMap<>();
        try (Statement st = conn().createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table)) {
            while (rs.next()) {
                DynamicObject raw = new DynamicObject(t);
                for (IDataEntityProperty p : columns(t)) {
                    raw.values().put(p.getName(), value(p, rs.getObject(p.getAlias())));
                }
                if (parentColumn != null) {
                    raw.setParent(Values.pk(rs.getObject(parentColumn)));
                }
                read.put(Values.pk(raw.values().get("id")), raw);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        Set<String> texts = new HashSet<>();
        t.getProperties().forEach(p -> {
            if (localized(p)) {
                texts.add(p.getName());
            }
        });
        if (!texts.isEmpty()) {
            try (Statement st = conn().createStatement();
                    ResultSet rs = st.executeQuery("SELECT * FROM " + table + "_L WHERE flocaleid = 'zh_CN'")) {
                while (rs.next()) {
                    DynamicObject raw = read.get(Values.pk(rs.getObject("fid")));
                    if (raw != null) {
                        for (String name : texts) {
                            String v = rs.getString(t.getProperty(name).getAlias());
                            raw.values().put(name, v == null ? null : new LocaleString(v));
                        }
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getAlias() != null) {
                EntityType et = ((EntryProp) p).getItemType();
                Map<Object, DynamicObject> rows = readTable(et, et.getAlias(), "fid");
                for (DynamicObject owner : read.values()) {
                    DynamicObjectCollection coll = new DynamicObjectCollection(et, owner);
                    rows.values().stream().filter(r -> Values.eq(r.getParent(), owner.values().get("id")))
                            .sorted((a, b) -> Query.compare(a.values().get("seq"), b.values().get("seq")))
                            .forEach(coll::add);
                    owner.values().put(p.getName(), coll);
                }
            }
        }
        return read;
    }

    private static Object value(IDataEntityProperty p, Object v) {
        if (p instanceof BasedataProp) {
            return v == null || Values.toLong(v) == 0 ? null : Values.pk(v);
        }
        if (p instanceof BooleanProp) {
            return Values.toBool(v);
        }
        if (p instanceof LongProp) {
            return v == null ? null : Values.toLong(v);
        }
        if (p instanceof IntegerProp) {
            return v == null ? null : (int) Values.toLong(v);
        }
        if (p instanceof DecimalProp) {
            return v == null ? null : v instanceof BigDecimal ? v : Values.toDecimal(v);
        }
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        return v;
    }
}
