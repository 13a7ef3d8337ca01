/*
 * Serves schedule configs in two ways. exportKsql reads the entity metadata to list the top-level
 * fields that have a column alias, loads the chosen configs with exactly those fields, and writes
 * a DELETE and an INSERT per config, with literal turning each value into KSQL text. doExecute
 * runs check on every config the filter selects, moves each to audited or saved status, and saves
 * only the configs whose status changed.
 */
package kd.bd.assistant.plugin.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bd.assistant.plugin.schedule.ScheduleConfigPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 定时任务配置：导出 KSQL 脚本、校验配置
 */
public class ScheduleConfigHelper {
    private static final Log log = LogFactory.getLog(ScheduleConfigHelper.class);
    private static final String BD_SCH_CONFIG = "bd_scheduleconfig";

    private ScheduleConfigHelper() {
    }

    /**
     * The script that puts the given configs into another database: per config a DELETE of its row and an INSERT
     * of every field column of the config's table.
     */
    public static String exportKsql(Object[] configPks) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(BD_SCH_CONFIG);
        List<IDataEntityProperty> fields = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            // Entry properties and properties without a column alias are left out, so entry rows
            // are not exported.
            if (!(p instanceof EntryProp) && StringUtils.isNotEmpty(p.getAlias())) {
                fields.add(p);
            }
        }
        String selects = String.join(",", fields.stream().map(IDataEntityProperty::getName).toArray(String[]::new));
        StringBuilder ksql = new StringBuilder();
        for (DynamicObject config : BusinessDataServiceHelper.load(BD_SCH_CONFIG, selects, new QFilter[] {new QFilter("id", "in", configPks)})) {
            List<String> columns = new ArrayList<>();
            List<String> values = new ArrayList<>();
            for (IDataEntityProperty p : fields) {
                columns.add(p.getAlias());
                values.add(literal(config.get(p.getName())));
            }
            // The DELETE comes first so running the script where the row already exists replaces
            // it instead of clashing on the key.
            ksql.append("DELETE FROM ").append(type.getAlias()).append(" WHERE ").append(type.getPrimaryKey().getAlias())
                    .append(" = ").append(literal(config.getPkValue())).append(";\n");
            ksql.append("INSERT INTO ").append(type.getAlias()).append(" (").append(String.join(", ", columns))
                    .append(") VALUES (").append(String.join(", ", values)).append(");\n");
        }
        return ksql.toString();
    }

    /**
     * Reference values become their pk, booleans '1' or '0', Long, Integer and BigDecimal stay
     * bare, dates use the {ts '...'} escape, and any other value is quoted with inner quotes
     * doubled, so O'Neil becomes 'O''Neil'.
     */
    private static String literal(Object v) {
        if (v instanceof DynamicObject) {
            return literal(((DynamicObject) v).getPkValue());
        }
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "'1'" : "'0'";
        }
        if (v instanceof Long || v instanceof Integer || v instanceof BigDecimal) {
            return v.toString();
        }
        if (v instanceof Date) {
            // A new SimpleDateFormat per call, since one instance may not be shared across
            // threads; the text is in the JVM's default time zone.
            return "{ts '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'}";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    /**
     * Checks the configs the filter selects. A bill config needs its bill's entity and a stored filter that a
     * query of that bill accepts; an interface config needs a micro-service named in four dotted parts. A config
     * that passes is audited ("C"), one that fails goes back to saved ("A"). With save, the changed configs are
     * saved. Returns whether any config's status changed.
     */
    public static boolean doExecute(QFilter filter, Boolean save) {
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject config : BusinessDataServiceHelper.load(BD_SCH_CONFIG,
                "id,number,status,exetype,selbill,interface," + ScheduleConfigPlugin.SELBILLFILTER, filter.toArray())) {
            // Status is recomputed every time, so an audited config that now fails returns to "A".
            String status = check(config) ? "C" : "A";
            if (!status.equals(config.getString("status"))) {
                config.set("status", status);
                changed.add(config);
            }
        }
        // A null save counts as false; the result still reports changes, which are then left
        // unsaved.
        if (Boolean.TRUE.equals(save) && !changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        return !changed.isEmpty();
    }

    private static boolean check(DynamicObject config) {
        String exeType = config.getString("exetype");
        if ("interface".equals(exeType)) {
            String service = config.getString("interface");
            // split drops trailing empty parts, so "a.b.c.d" passes while "a.b.c." yields three
            // parts and fails.
            return StringUtils.isNotEmpty(service) && service.split("\\.").length == 4;
        }
        DynamicObject bill = config.getDynamicObject("selbill");
        // Any exetype other than "bill" or "interface" fails.
        if (!"bill".equals(exeType) || bill == null) {
            return false;
        }
        String billFilter = config.getString(ScheduleConfigPlugin.SELBILLFILTER);
        try {
            // The query only proves the bill entity exists and the stored filter parses and runs;
            // its rows are discarded, and an empty filter queries without conditions.
            QueryServiceHelper.query(bill.getString("number"), "id",
                    StringUtils.isEmpty(billFilter) ? null : new QFilter[] {QFilter.of(billFilter)});
            return true;
        } catch (RuntimeException e) {
            log.warn("schedule config " + config.getString("number") + " check failed: " + e.getMessage());
            return false;
        }
    }
}
