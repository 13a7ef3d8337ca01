/*
 * Copies invoice cloud configuration rows from er_bd_kdinvoicecloudcfg into
 * er_bd_kdinvoicecloudcfgct when the user confirms the toolbar sync action, overwriting earlier
 * copies that share the source id. The toolbar click opens a Yes/No box whose callback id leads
 * confirmCallBack to run syncInvoiceCloudConfig. That method walks the source ids in batches of
 * 1000. Each batch goes through check, which drops duplicates within the batch and against target
 * rows of the same org, then convert, which maps fields into the target type, then save, which
 * deletes and re-inserts the rows in a new transaction. Saved and duplicate counts add up across
 * batches and are shown in one notification.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * kd_finance 发票云中的配置同步到新的云初始化管理 插件
 *
 */
public class SynckdinvoicecloudcfgTonew extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(SynckdinvoicecloudcfgTonew.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only the sync item asks for confirmation; the callback id set here must match the one
        // tested in confirmCallBack, or the sync never runs.
        if ("baritemsyncconfig".equals(key)) {
            // 将以覆盖模式同步全部云配置，确定是否继续？
            getView().showConfirm(ResManager.loadKDString("将以覆盖模式同步全部发票云配置资料，确定是否继续？", "SynckdinvoicecloudcfgTonew_0", "bd-assistant-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("baritemsyncconfigid", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The sync runs only when the callback id matches (ignoring case) and the user chose Yes;
        // No or closing the box does nothing.
        if("baritemsyncconfigid".equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            syncInvoiceCloudConfig();
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    private void syncInvoiceCloudConfig() {
        int batchSize = 1000;
        DynamicObject[] sourceObjects = BusinessDataServiceHelper.load("er_bd_kdinvoicecloudcfg", "id", new QFilter[0]);
        // Ceiling division: 2500 ids give 2 + 1 = 3 batches and 2000 give exactly 2; no source
        // rows give 0 batches, and the message reports 0 and 0.
        long batchCount = sourceObjects.length / batchSize + (sourceObjects.length % batchSize > 0 ? 1 : 0);
        Integer success = 0;
        Integer repeat =0;
        boolean failed = false;
        String sourceEntryKey = "er_bd_kdinvoicecloudcfg";
        
        String selectField = "id, org, org.name, org.number, taxregnum, firmname, client_id, client_secret," + 
        		"clients, clientkey, encrypt_key, reimed_ci, namenotmatch_ci, taxnumnotmatch_ci, checknotpass_ci, buyernamele5_ci, enable, "+
        		"deductibleoftaxpayer, nonoffsetcomputoutaount, nonoffsetimporttaxamout, offsetonlyfrominvoice";
        
        // 分批进行处理
        List<Long> sourceIds = Arrays.stream(sourceObjects).map(m -> m.getLong("id")).collect(Collectors.toList());
        int total = sourceIds.size();
        for (int i = 0; i < batchCount; i++) {
            int end = batchSize * (i + 1);
            // The last batch is clipped to total: with 2500 ids, batch index 2 covers positions
            // 2000 to 2499.
            List idBatch = sourceIds.subList(i * batchSize, Math.min(end, total));
            // 查询源数据
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(sourceEntryKey, selectField, new QFilter[]{new QFilter("id", "in", idBatch)});
            // The batch's org ids limit the target lookup, and only target rows still flagged sync
            // = 0 are compared, so rows written by an earlier run (sync = 1) are not treated as
            // duplicates.
            List<Long> ids = dynamicObjects.stream().map(e -> e.getLong("org")).collect(Collectors.toList());
            // 查询目标数据
            DynamicObject[] dynamicObjectNews = BusinessDataServiceHelper.load("er_bd_kdinvoicecloudcfgct", "id,number,name,createorg,ctrlstrategy,taxregnum,firmname, enable",
                    new QFilter[]{new QFilter("createorg", "in", ids), new QFilter("sync", "=", "0")});
            
            // 验证
            List<DynamicObject> repeatList = new ArrayList<>();
            // check moves duplicate rows into repeatList and may rename number and name on the
            // rows it keeps.
            List<DynamicObject> list = check(dynamicObjects, dynamicObjectNews, repeatList);
            // 转换
            list = convert(list);
            // 保存
            if (list.size()>0) {
            	try {                	
            		// A failed save returns false (its error is logged there): its rows are not
            		// counted as synced, and the message is shown as an error.
            		if (save(list)) {
            			logger.info("同步成功：{}， 条", list.size());
            			success += list.size();
            		} else {
            			failed = true;
            		}
            	}catch (Exception e) {
            		logger.error(e.getMessage());
            	}
            }
            // Duplicates are counted even when the batch's save fails.
            repeat += repeatList.size();
        }
        String msg = String.format(ResManager.loadKDString("成功同步数据%1$s条，重复数据%2$s条。" ,
                "SynckdinvoicecloudcfgTonew_1", "bd-assistant-formplugin", new Object[0]), success, repeat);
        // failed is set by any batch whose save returned false; the counts are still shown, but as
        // an error.
        if (failed) {
            getView().showErrorNotification(msg);
        } else {
            getView().showSuccessNotification(msg);
        }

    }

    private List<DynamicObject> check(DynamicObjectCollection dynamicObjects, DynamicObject[] dynamicObjectNews,
			List<DynamicObject> repeatList) {
    	// 分组，以便批量处理
        Map<Long,List<DynamicObject>> oldMap = dynamicObjects.stream().collect(Collectors.groupingBy(e -> e.getLong("org")));
        // 给这个数据打一个编码和名称的动态属性
        if (oldMap.size() > 0) {
        	// The query selects no number or name field, so these two properties are registered on
        	// the first row's type when absent; this lets the set calls below succeed.
        	DynamicObject dynamicObject = (DynamicObject) ((List) oldMap.values().toArray()[0]).get(0);
        	if (!dynamicObject.getDataEntityType().getProperties().containsKey("number")) {
            	dynamicObject.getDynamicObjectType().registerProperty("number", String.class, null, false);
            }
        	if (!dynamicObject.getDataEntityType().getProperties().containsKey("name")) {
            	dynamicObject.getDynamicObjectType().registerProperty("name", String.class, null, false);
            } 
        }
        
        
        for (Map.Entry<Long,List<DynamicObject>> entry : oldMap.entrySet()) {
        	// 设置编码和名字
			entry.getValue().stream().forEach(old -> {
				// number and name start as the org's number and name, so every row in one org
				// group shares the same starting values; setDuplicateNumberOrName relies on this
				// when it caches one suffix per field.
				old.set("number", old.get("org.number"));
				old.set("name", old.get("org.name"));
			});
			// 本组的全部数据, 再将比较的数据赋值
			List<DynamicObject> entrySourceList = new ArrayList<>(entry.getValue());
			// 先去重分组内的数据，并返回所有重复数据
			entry.setValue(distinctList(entry.getValue()));
			// A row counts as repeated when its primary key is no longer in the deduplicated
			// group.
			repeatList.addAll(entrySourceList.stream().filter(e -> !entry.getValue().stream().map(m-> m.getPkValue()).collect(Collectors.toList()).contains(e.getPkValue())).collect(Collectors.toList()));      
		}
        // With no target rows, only duplicates within each org group are removed.
        if (dynamicObjectNews != null && dynamicObjectNews.length != 0){
        	Map<Long, List<DynamicObject>> newMap = Arrays.stream(dynamicObjectNews).collect(Collectors.groupingBy(e -> e.getLong("createorg.id")));
        	for (Map.Entry<Long,List<DynamicObject>> entry : oldMap.entrySet()) {
        		// 比较出旧里有的，新数据中有的，忽略或修改，并收集被移除的重复数据
        		checkOldAndNew(entry.getValue(), newMap.get(entry.getKey()), repeatList);
        	}
        }
        List<DynamicObject> list = new ArrayList<>();
        for (Map.Entry<Long,List<DynamicObject>> entry : oldMap.entrySet()) {
        	list.addAll(entry.getValue());
        }
		return list;
	}

    /**
     * 数据对象类型转换
     * @param list
     * @return
     */
	private List<DynamicObject> convert(List<DynamicObject> list) {
		// Builds a new target-type object for each kept source row. id and masterid both take the
		// source id, which lets save delete an earlier copy with the same id before saving again.
		DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("er_bd_kdinvoicecloudcfgct");
		List<DynamicObject> newList = new ArrayList<>(list.size());
		for (DynamicObject d : list) {
			DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
			dynamicObject.set("number", d.get("number"));
			dynamicObject.set("name", d.get("name"));
			dynamicObject.set("taxregnum", d.get("taxregnum"));
			dynamicObject.set("createorg", d.get("org"));
			dynamicObject.set("org", d.get("org"));
			// Every synced row gets control strategy 7 and status C. sync = 1 marks the row as
			// written here, so later runs leave it out of the duplicate lookup.
			dynamicObject.set("ctrlstrategy", "7");
			dynamicObject.set("firmname", d.get("firmname"));
			dynamicObject.set("client_id", d.get("client_id"));
			dynamicObject.set("client_secret", d.get("client_secret"));
			dynamicObject.set("encrypt_key", d.get("encrypt_key"));
			dynamicObject.set("client_secret", d.get("client_secret"));
			dynamicObject.set("encrypt_key", d.get("encrypt_key"));
			dynamicObject.set("clients", d.get("clients"));
			dynamicObject.set("clientkey", d.get("clientkey"));
			// Check flags go through convertBoolean, so a Boolean becomes 1 or 0 and a string
			// passes through unchanged.
			dynamicObject.set("reimed_ci", convertBoolean(d.get("reimed_ci")));
			dynamicObject.set("namenotmatch_ci", convertBoolean(d.get("namenotmatch_ci")));
			dynamicObject.set("taxnumnotmatch_ci", convertBoolean(d.get("taxnumnotmatch_ci")));
			dynamicObject.set("buyernamele5_ci", convertBoolean(d.get("buyernamele5_ci")));
			dynamicObject.set("checknotpass_ci", convertBoolean(d.get("checknotpass_ci")));
			dynamicObject.set("createtime", new Date());
			dynamicObject.set("modifytime", new Date());
			dynamicObject.set("enable", convertBoolean(d.get("enable")));
			dynamicObject.set("sync", "1");
			dynamicObject.set("status", "C");
			// Creator and modifier are the current user; parseLong throws unless the user id is
			// numeric.
			dynamicObject.set("creator", Long.parseLong(RequestContext.get().getUserId()));
            dynamicObject.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
            dynamicObject.set("id", d.getLong("id"));
            dynamicObject.set("masterid", d.getLong("id"));
			dynamicObject.set("deductibleoftaxpayer", d.get("deductibleoftaxpayer"));
			
			dynamicObject.set("nonoffsetcomputoutaount", d.get("nonoffsetcomputoutaount"));
			dynamicObject.set("nonoffsetimporttaxamout", d.get("nonoffsetimporttaxamout"));
			dynamicObject.set("offsetonlyfrominvoice", d.get("offsetonlyfrominvoice"));
			newList.add(dynamicObject);
		}
		return newList;
	}

	/**
	 * 将原数据按税号和名称维度进行筛选, 去除重复并返回
	 * @param list 原数据
	 * @return == 去重后的数据
	 */
	private List distinctList(List<DynamicObject> list) {
		// Each call builds a new predicate, so duplicates are found only within one org group, in
		// list order, and the first row wins.
		return list.stream().filter(distinctSourceByKey()).collect(Collectors.toList());
	}
	
    /**
     * Returns a stateful filter whose single seen map holds both tax numbers and firm names; a row
     * passes only if neither of its values was seen before in either field.
     */
    private static <T> Predicate<T> distinctSourceByKey() {
        final Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return new Predicate<T>() {
        	
        	@Override
        	public boolean test(T t) {
        		DynamicObject d = (DynamicObject) t;
        		// The short-circuit matters. For rows A(t1,f1), B(t1,f2), C(t3,f1), only A is
        		// kept: B stops at t1 and f2 is never recorded, while C records t3 before failing
        		// on f1, so a later row with t3 is also dropped.
        		return seen.putIfAbsent(d.getString("taxregnum"), Boolean.TRUE) == null && 
        				seen.putIfAbsent(d.getString("firmname"), Boolean.TRUE) == null;
        	}
		};
    }
    
    /**
     * Removes from oldList, in place, every source row whose tax number or firm name equals that
     * of any target row of the same org, and adds it to repeatList; the remaining rows get a
     * number and name distinct from the targets. lastSuffixByField lasts for one org group, so
     * successive rows get rising suffixes.
     */
    private void checkOldAndNew(List<DynamicObject> oldList, List<DynamicObject> newList, List<DynamicObject> repeatList) {
    	if (newList == null || newList.size() == 0) {
    		return;
    	}
    	Map<String,Integer> lastSuffixByField = new HashMap<>();
    	Iterator<DynamicObject> iterator = oldList.iterator();
    	while (iterator.hasNext()) {
    		DynamicObject old = iterator.next();
    		// 先判断税号和名称是否重复，若重复则移除数据
    		Optional<DynamicObject> optional = newList.stream().filter(e -> Objects.equals(e.getString("taxregnum"), old.getString("taxregnum")) || Objects.equals(e.getString("firmname"), old.getString("firmname"))).findFirst();
    		// Objects.equals treats two nulls as equal, so a source row and a target row that both
    		// lack a tax number count as a match.
    		if (optional.isPresent()) {
    			// Removing through the iterator keeps the loop valid while shrinking the group
    			// list that check later flattens.
    			iterator.remove();
    			repeatList.add(old);
    			continue;
    		}
    		// 设置不重复的编码和名称
    		setDuplicateNumberOrName(newList, lastSuffixByField, old, "number");
    		setDuplicateNumberOrName(newList, lastSuffixByField, old, "name");
            
    	}
		
	}

	private void setDuplicateNumberOrName(List<DynamicObject> newList, Map<String, Integer> lastSuffixByField,
			DynamicObject old, String fieldName) {
		// This is a prefix test, not equality: a target ORG01002 makes source ORG01 collide even
		// when no target equals ORG01.
		Optional<DynamicObject> numberOptional = newList.stream().filter(e -> e.getString(fieldName) != null && e.getString(fieldName).startsWith(old.getString(fieldName))).findFirst();
		if (numberOptional.isPresent()) {
			// The largest existing suffix is computed once per field and group, from the first
			// colliding row's value; later rows reuse it and advance it.
			if (lastSuffixByField.get(fieldName) == null) {
				lastSuffixByField.put(fieldName, findMaxNum(newList, fieldName, old.getString(fieldName)));
				
			}
			// Example: with targets ORG01 and ORG01002 and source ORG01, findMaxNum gives 2 and
			// addFillBit gives 003, so the row becomes ORG01003. The stored counter becomes 3, and
			// the next colliding row gets ORG01004.
			old.set(fieldName, new StringBuilder(old.getString(fieldName)).append(addFillBit(lastSuffixByField.get(fieldName))).toString());
			lastSuffixByField.put(fieldName, lastSuffixByField.get(fieldName) + 1);
			logger.info("{}================{}", old.getPkValue(), old.get(fieldName));
		}
	}

	
	
	/**
	 * 获取指定字段中最大的可用于拼接的数字
	 * @param newList 目标数据
	 * @param fieldName 源字段名称
	 * @param valuePreffix  对应字段的值前缀
	 * @return
	 */
	private Integer findMaxNum(List<DynamicObject> newList, String fieldName, String valuePreffix) {
		// 1、获取字段值列表
		List<String> list = newList.stream().map(e -> e.getString(fieldName)).filter(e -> StringUtils.isNotEmpty(e)).collect(Collectors.toList());;
        // Only values equal to the prefix followed by exactly three digits count; the bare prefix
        // and four-digit suffixes are ignored. When nothing matches, 0 is returned, which leads to
        // suffix 001.
        List<Integer> valueList = new ArrayList<>();
        // 2、将数据按字段值前缀+数字=或多余匹配结果
        for (String s : list) {
        	// 固定使用3位数， 忽略超过三位数的情况
        	Pattern pattern = Pattern.compile("^" + Pattern.quote(valuePreffix) +"(\\d{3})$");
        	Matcher matcher = pattern.matcher(s);
        	if (matcher.matches()) {
        		String n = matcher.group(1);
        		// Leading zeros are stripped, so 007 becomes 7.
        		while (n.startsWith("0")) {
        			n = n.replaceFirst("0", "");
        		}
        		// An all-zero suffix strips to empty and counts as 1, so a lone prefix000 target
        		// leads to suffix 002.
        		if (StringUtils.isEmpty(n)) {
        			valueList.add(1);
        		}else {        			
        			valueList.add(Integer.valueOf(n));
        		}
        	}
		}
        // 3、取最大值, 若无则返回0
        if (valueList.size() > 0) {
        	// An ascending sort puts the maximum last.
        	Collections.sort(valueList);
            return valueList.get(valueList.size() - 1);
        }
        return 0;
	}

	/**
	 * Pads num + 1 to three digits: 0 gives 001 and 41 gives 042. From 999 on no padding applies,
	 * so 999 gives 1000, which findMaxNum will not match on a later run.
	 */
	private String addFillBit(Integer num) {
		StringBuilder v = new StringBuilder();
		for (int i =0; i < 3 - String.valueOf(num + 1).length(); i++) {
			v.append('0');
		};
		return v.append(num + 1).toString();
	}
	
	/**
     * 保存数据
     *
     * @param list 需要保存的数据
     */
    public boolean save(List<DynamicObject> list) {
    	// Deletes existing records whose id equals a masterid in the list from the main, _l,
    	// UseReg and _u tables on the sys route. It then saves the list and inserts one use-org
    	// row per record, all in a new transaction. The list must not be empty, since the use-org
    	// table name comes from the first row. Returns false after logging if any step throws.
    	DBRoute dbRoute = DBRoute.of("sys");
        List<Long> originAllIds = list.stream().map(e -> e.getLong("masterid")).collect(Collectors.toList());
        Object[] originIds = originAllIds.toArray();
        List<Long> allIds = new ArrayList<Long>(originAllIds);
        
        // The table name is the entity alias plus _u; the create org and the use org are both the
        // record's createorg.
        String insertSql = "insert into " + list.get(0).getDataEntityType().getAlias() + "_u (FDataID, FCreateOrgID, FUseOrgID) values(?, ?, ?)";
		List paramsList = null;
		if (allIds.size() > 0) {
            // allIds is a copy of the same masterids, so this filter keeps every row.
            List<DynamicObject> insertUseOrgs = list.stream().filter(e -> allIds.contains(e.getLong("masterid"))).collect(Collectors.toList());
            Iterator<DynamicObject> insertIterator = insertUseOrgs.iterator();
            paramsList = new ArrayList<>(insertUseOrgs.size());
            while (insertIterator.hasNext()) {
            	DynamicObject dynamicObject = insertIterator.next();
            	paramsList.add(new Object[] {dynamicObject.getLong("masterid"), dynamicObject.getLong("createorg"), dynamicObject.getLong("createorg")});
            }
        }
        // requiresNew runs these deletes and inserts in their own transaction, separate from any
        // surrounding one.
        try (TXHandle txHandle = TX.requiresNew();) {
            try {
                // 删除原数据
                String deleteOldData = "delete from t_er_kdinvoicectrlcfg_l where FID IN (%s) ";
                deleteOldData = convertSql(deleteOldData, originAllIds);
                String deleteUseReg = " delete FROM t_er_kdinvoicectrlcfgUseReg   WHERE FDATAID IN (%s) ";
                deleteUseReg = convertSql(deleteUseReg, originAllIds);
				// Deleting by id before saving is what gives overwrite mode: rerunning the sync
				// replaces rows that share a source id instead of duplicating them. Each statement
				// has one ? per id, filled in order from originIds.
				DB.execute(dbRoute, deleteOldData, originIds);
				DB.execute(dbRoute, convertSql("delete from t_er_kdinvoicectrlcfg where fid in (%s) ", originAllIds), originIds);
				System.out.println(originAllIds.toString());
				DB.execute(dbRoute, deleteUseReg, originIds);
				DB.execute(dbRoute, convertSql("delete from t_er_kdinvoicectrlcfg_u where FDataID in (%s) ", originAllIds), originIds);
				// 保存数据
				SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
				// 保存使用组织
				if (paramsList != null) {
					DB.executeBatch(dbRoute, insertSql, paramsList);
		    	}

			} catch (Exception e) {
                // Rollback also undoes the deletes, so a failed batch leaves the earlier data in
                // place.
                txHandle.markRollback();
                logger.error(e);
                return false;
            }

        } catch (Exception e) {
            logger.error(e);
            return false;
        }
        return true;
    }
    
    /**
     * Maps Boolean true to 1 and false to 0; null and strings pass through unchanged, and any
     * other type fails the cast.
     */
    private String convertBoolean(Object v) {
    	if (v instanceof Boolean) {
    		return Boolean.TRUE.equals(v) ? "1" : "0"; 
    	}
    	return (String) v;
    }
    
    /**
     * Replaces the %s in sql with one ? per id, so three ids give IN (?,?,?). The caller passes
     * the ids as parameters in the same order.
     */
    private String convertSql(String sql, List<Long> ids) {
    	String params = Stream.generate(() -> "?").limit(ids.size()).collect(Collectors.joining(","));
		return String.format(sql, params);
    }
}
