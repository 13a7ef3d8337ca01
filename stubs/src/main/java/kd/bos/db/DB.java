// Stand-in for the host's DB: raw SQL run on the stand-in's H2 database, which holds the store's entities that
// declare a table (standin.Sql) and the world's own SQL tables.
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;
import standin.Host;
import standin.Sql;

/**
 * Every method here ignores its DBRoute argument and sends all SQL to the one H2 database, unlike
 * the host, where the route picks the database; genLongId and genLongIds also ignore the table
 * name.
 */
public class DB {
    public static int update(DBRoute route, String sql, Object[] params) { return Sql.update(sql, params); }

    public static int update(DBRoute route, String sql) { return Sql.update(sql, null); }

    public static boolean execute(DBRoute route, String sql) {
        Sql.update(sql, null);
        return true;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Sql.update(sql, params);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) { return Sql.batch(sql, params); }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) { return Sql.query(sql, null, handler); }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Sql.query(sql, params, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return Sql.query(sql.getSQL(), sql.getParams(), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) { return Sql.dataSet(sql, null); }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) { return Sql.dataSet(sql, params); }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) { return Sql.dataSet(sql.getSQL(), sql.getParams()); }

    public static long genLongId(String table) { return Host.get().store().genId(); }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Host.get().store().genId();
        }
        return ids;
    }
}
