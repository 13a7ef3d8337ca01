/*
 * Restricts the corporate user sub-account list to users whose number is not '0', who are enabled
 * and who have an entry row with ispartjob '0'. When new data is created, every user id in
 * t_sec_user with no row in t_sec_user_e gets one inserted with audit status 'A'.
 */
package kd.bd.assistant.formplugin.er.daily;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ErCorpUserSubaccountListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // The '0' fills the single placeholder and is added next to any filters already in the
        // event.
        QFilter qFilter = QFilter.of("number != '0' and enable = '1' and entryentity.ispartjob =?",'0');
        e.getQFilters().add(qFilter);
    }

    // 为 t_sec_user_e 中缺少记录的用户补充扩展记录
    public void afterCreateNewData(EventObject e) {
        List<Object[]> idList = DB.query(DBRoute.base, "select fid from t_sec_user where fid not in (select fid from t_sec_user_e)", new ResultSetHandler<List<Object[]>>() {
            @Override
            public List<Object[]> handle(ResultSet rs) throws Exception {
                List<Object[]> list = new ArrayList<>(2);
                while(rs.next()){
                    list.add(new Object[]{rs.getLong("fid")});
                }
                return list;
            }
        });

        if(idList != null && !idList.isEmpty()){
            String insertSql = "insert into t_sec_user_e (fid, fauditstatus) values (?, 'A')";
            // Each Object[] carries one user id for the single placeholder. The audit status is
            // the fixed 'A' on every row.
            DB.executeBatch(DBRoute.basedata, insertSql, idList);
        }
    }
}
