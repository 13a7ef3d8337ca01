/*
 * Downloads the national bank branch list (union numbers and names) from a remote service and
 * merges it into the bd_bebank entity, inserting new rows and updating existing ones.
 * downloadExecute takes a distributed lock, loads the existing bank rows and the enabled level-2
 * administrative divisions, then hands them to one of two download paths chosen by a bill
 * parameter: a single tab-separated text file, or a paged JSON API. Both paths resolve each
 * record's province and city text to a division through the same normalization chain (getAdminKey,
 * getAdmin, getCityName and a prefecture-suffix fallback). They merge update rows onto freshly
 * loaded database rows in getObjWithDb and save everything in transactional batches of at most
 * 50,000. The result pairs accumulated error text with a success flag and a user message.
 */
package kd.bd.assistant.helper;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.helper.CountryHelper;
import kd.bd.assistant.plugin.util.DateUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * 行名行号下载帮助类
 */
public class BeBankHelper {

    /**
     * Shared by every download path; failures are logged here and their stack traces are also
     * appended to the message returned to the caller.
     */
    private static final Log logger = LogFactory.getLog(BeBankHelper.class);

    /**
     * Regex form of the dot, because String.split treats its argument as a regular expression and
     * a bare "." would match every character.
     */
    private static final String SEPARATOR_DOT = "\\.";
    /**
     * Joins province and city into keys such as "广东_广州"; adminMap keys and every lookup key must
     * use this same separator or matches fail.
     */
    private static final String SEPARATOR_LINE = "_";

    /**
     * Name of the cluster-wide lock; any other code taking the same key blocks a concurrent
     * download.
     */
    private final static String LOCK_KEY = "BeBankNameListPlugin.update";
    /**
     * Resource project passed to ResManager so the localized messages resolve.
     */
    private static final String PROJECT_NAME = "bos-bd-formplugin";
    /**
     * Entity whose rows are created and updated, and whose ID sequence DB.genLongId draws from.
     */
    private static final String ENTITY_BEBANK = "bd_bebank";

    /**
     * 网址连接等待时间
     */
    private final static int CONNECT_TIMEOUT = 5000;
    /**
     * 下载时间
     */
    private final static int SOCKET_TIMEOUT = 180000;


    /**
     * Entry point; returns (error text, (success flag, user message)). The error text is empty
     * when nothing failed, and the flag is TRUE only when rows were saved without any error.
     */
    public static Pair<String, Pair<Boolean, String>> downloadExecute() {
        // try-with-resources closes the lock, releasing it even when a download path throws.
        try (DLock lock = DLock.create(LOCK_KEY)) {
            if (!lock.tryLock()) {
                // tryLock does not wait; if another node or thread holds the lock the call returns
                // a failure pair at once instead of running a second concurrent update.
                return Pair.of(ResManager.loadKDString("当前正在进行行名行号更新, 请稍后再试", "BeBankNameListPlugin_45", PROJECT_NAME, new Object[0]), Pair.of(Boolean.FALSE, ResManager.loadKDString("在线更新失败", "BeBankNameListPlugin_44", PROJECT_NAME, new Object[0])));
            }
            Map<String, Object> adminMap = new HashMap<>(10);
            Map<Object, Object> provinceMap = new HashMap<>(10);
            // Existing bank rows, narrowed by a raw SQL expression on union_number; they decide
            // whether a downloaded record updates an existing row or inserts a new one.
            DynamicObjectCollection bankList = QueryServiceHelper.query(ENTITY_BEBANK, "id, union_number, city, bankcatename,number,isfromcloud", new QFilter[]{QFilter.sqlExpress("union_number", "=", "fnumber")});
            // Keyed by union number; if two rows share one, the later row in the result overwrites
            // the earlier.
            Map<String, DynamicObject> bankMap = new HashMap<>(bankList.size());
            for (DynamicObject obj : bankList) {
                bankMap.put(obj.getString("union_number"), obj);
            }
            // The China country record, written into every saved row's country field.
            DynamicObject countryObj = BusinessDataServiceHelper.loadSingle("bd_country", "id", new QFilter[]{CountryHelper.getChinaFilter()});
            // Level-2 divisions are the cities matched against; only enabled ones are loaded, so a
            // disabled city never matches.
            DynamicObject[] adminList = BusinessDataServiceHelper.load("bd_admindivision", "id,fullname,parent", new QFilter[]{new QFilter("level", "=", 2), new QFilter("enable", "=", "1")});
            for (DynamicObject admin : adminList) {
                // The full name is trimmed before keying, so stray spaces around it do not break
                // the lookup.
                String adminFullName = admin.getString("fullname").trim();
                // Keyed by the normalized "province_city" form, e.g. a full name "广西壮族自治区.南宁市" is
                // stored under "广西_南宁".
                adminMap.put(getAdminKey(adminFullName), admin);
                // Maps a city's ID to its parent division, later written as the province of a
                // matched bank row.
                provinceMap.put(admin.get("id"), admin.get("parent"));
            }

            //接口版本切换
            Pair<String, Pair<Boolean, String>> result = null;
            // Bill parameter selecting the download format; read as a String, so it must hold
            // text.
            Object bebankInterfaceParameter = SystemParamServiceHelper.getBillParameter("bd_bebank", "bebankinterfaceselect");

            // Optional public parameter overriding the download address; the old path uses it as
            // the complete URL, the new path as a base to which the API path is appended.
            Object bebankLoadParameter = SystemParamServiceHelper.getPublicParameter("bebankloadurl");
            // Only a trimmed value of exactly "2" selects the text-file path; null or any other
            // value uses the paged JSON path.
            if (null != bebankInterfaceParameter && ((String) bebankInterfaceParameter).trim().equals("2")) {
                result = oldInterfaceDown(countryObj, bankMap, bebankLoadParameter, adminMap, provinceMap);
            } else {
                result = newInterfaceDown(countryObj, bankMap, bebankLoadParameter, adminMap, provinceMap);
            }
            return result;
        }
    }


    /**
     * 介面一 版本
     */
    private static Pair<String, Pair<Boolean, String>> oldInterfaceDown(DynamicObject countryObj, Map<String, DynamicObject> bankMap, Object bebankLoadParameter, Map<String, Object> adminMap, Map<Object, Object> provinceMap) {
        // Reader, stream and client are declared outside the try so the finally block can close
        // whichever were opened.
        InputStream is = null;
        BufferedReader br = null;
        CloseableHttpClient httpClient = null;
        // TreeSet keeps the unmatched "province_city" names sorted and free of duplicates for the
        // single log line written at the end.
        Set<String> failedBeBankSet = new TreeSet<>();
        // Rows for union numbers that already exist; they hold only changed fields and are merged
        // onto database rows by getObjWithDb before saving.
        List<DynamicObject> failUpdateRowList = new ArrayList<>(10);
        Set<String> numberSet = bankMap.keySet();
        List<DynamicObject> rowList = new ArrayList<>(10);
        // Names already handled; only the first line carrying a given branch name is processed, so
        // later lines with the same name are skipped even if their union number differs.
        Set<String> nameSet = new HashSet<>(10);
        Date currTime = new Date();
        long userId = RequestContext.get().getCurrUserId();
        StringBuilder exceptionMsg = new StringBuilder();
        long successNum = 0;
        try {
            // Built-in address, replaced below when the bebankloadurl parameter is non-blank.
            String url = "http://web20.cnaps-vendor.example/eb_cloud_cnaps/download?for=eb";
            httpClient = HttpClients.createDefault();
            if (null != bebankLoadParameter && !"".equals(((String) bebankLoadParameter).trim())) {
                url = (String) bebankLoadParameter;
            }
            HttpGet httpUrl = new HttpGet(url);
            // Connect timeout 5 s; socket timeout 180 s of read inactivity, because the whole list
            // arrives in one response.
            httpUrl.setConfig(RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT).setSocketTimeout(SOCKET_TIMEOUT).build());
            HttpResponse response = httpClient.execute(httpUrl);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
            // The file is decoded as GBK; reading it with another charset would garble every
            // Chinese name and break city matching.
            br = new BufferedReader(new InputStreamReader(is, "GBK"));
            String str = null;
            //局部变量用来标记是否存在数据
            boolean existData = false;
            // Any line read, even a short or header line, counts as data for the "no valid data"
            // check below.
            while ((str = br.readLine()) != null) {
                existData = true;
                // Columns used: 0 union number, 1 bank category name, 2 province, 3 city, 5 branch
                // name.
                String[] split = str.split("\t");
                // 字段不全则跳过
                if (split.length < 7) {
                    // Lines with fewer than seven columns are skipped without being counted as
                    // failures.
                    continue;
                }
                // The header row is recognized by its quoted first column "联行号" and otherwise
                // ignored.
                String unionNumber = split[0];
                String name = split[5];
                String bankCateName = split[1];
                //第一行不要
                if (unionNumber.equals("\"联行号\"")) {
                } else {
                    if (nameSet.add(name)) {
                        String provinceStr = split[2].trim();
                        String municipality = split[3].trim();
                        //表格的原始数据
                        String provincetxt = split[2].trim();
                        String citytxt = split[3].trim();
                        // First attempt: normalize the raw pair, e.g. "广东省" and "广州市" give the key
                        // "广东_广州".
                        Object cityObj = getCity(adminMap, getAdminKey(provinceStr + SEPARATOR_LINE + municipality));
                        if (cityObj == null) {
                            // Second attempt: strip suffixes separately and try the fixed
                            // substitutions in getCityName, which cover municipalities and renamed
                            // cities; provinceStr and municipality keep these shortened forms from
                            // here on.
                            provinceStr = getAdmin(provinceStr);
                            municipality = getAdmin(municipality);
                            String replacedCityName = getCityName(provinceStr, municipality);
                            if (replacedCityName != null) {
                                cityObj = getCity(adminMap, replacedCityName);
                            }
                        }
                        // Third attempt for prefectures not in cityMapping: removing five
                        // characters turns "大理白族自治州" (7 characters) into "大理", which is then
                        // looked up with the already shortened province.
                        if (cityObj == null && municipality.endsWith("自治州")) {
                            municipality = municipality.substring(0, municipality.length() - 5);
                            cityObj = getCity(adminMap, provinceStr, municipality);
                        }
                        // Unmatched rows are still saved with the raw province and city text but
                        // no city or province reference, and the pair is recorded for logging.
                        if (cityObj == null) {
                            failedBeBankSet.add(provinceStr + SEPARATOR_LINE + municipality);
                            DynamicObject bank = BusinessDataServiceHelper.newDynamicObject(ENTITY_BEBANK);
                            //如果最新下载的数据中联行号在表里存在,更新表
                            if (numberSet.contains(unionNumber)) {
                                // Reusing the existing ID makes the save update that row rather
                                // than insert a duplicate.
                                bank.set("id", bankMap.get(unionNumber).get("id"));
                                boolean isFromCloud = bankMap.get(unionNumber).getBoolean("isfromcloud");
                                if (isFromCloud) {
                                    bank.set("provincetxt", provincetxt);
                                    bank.set("citytxt", citytxt);
                                    bank.set("isfromcloud", "1");
                                }
                                failUpdateRowList.add(bank);
                            } else {
                                //生成id,保证不重复
                                bank.set("id", DB.genLongId(ENTITY_BEBANK));
                                bank.set("enable", 1);
                                bank.set("provincetxt", provincetxt);
                                bank.set("citytxt", citytxt);
                                rowList.add(bank);
                            }
                            // masterid always equals id, for both new and existing rows.
                            bank.set("masterid", bank.get("id"));
                            bank.set("number", unionNumber);
                            bank.set("union_number", unionNumber);
                            bank.set("name", name);
                            bank.set("country", countryObj);
                            bank.set("status", "C");
                            bank.set("creator", userId);
                            bank.set("createtime", currTime);
                            bank.set("modifier", userId);
                            bank.set("modifytime", currTime);

                            //新增的值
                            bank.set("bankcatename", bankCateName);
                            bank.set("provincecloud", provincetxt);
                            bank.set("citycloud", citytxt);
                            //标记是否已过期
                            bank.set("isoverdue", "0");
                            // Skips the matched-city handling below, which would otherwise build a
                            // second object for this line.
                            continue;
                        }
                        // The province comes from the matched city's parent in provinceMap, not
                        // from the downloaded province text.
                        Object provinceObj = provinceMap.get(((DynamicObject) cityObj).getPkValue());
                        //更新表,过滤已存在行名行号
                        if (numberSet.contains(unionNumber)) {
                            // Update row for an existing union number; only the fields set here
                            // are non-null, and getObjWithDb copies just those onto the loaded
                            // database row.
                            DynamicObject bank = BusinessDataServiceHelper.newDynamicObject(ENTITY_BEBANK);
                            bank.set("id", bankMap.get(unionNumber).get("id"));
                            bank.set("country", countryObj);
                            bank.set("name", name);
                            bank.set("city", cityObj);
                            bank.set("province", provinceObj);

                            bank.set("bankcatename", bankCateName);
                            bank.set("modifytime", currTime);
                            bank.set("modifier", userId);
                            bank.set("provincecloud", provincetxt);
                            bank.set("citycloud", citytxt);
                            //标记是否已过期
                            bank.set("isoverdue", "0");
                            boolean isFromCloud = bankMap.get(unionNumber).getBoolean("isfromcloud");
                            if (isFromCloud) {
                                bank.set("provincetxt", provincetxt);
                                bank.set("citytxt", citytxt);
                                bank.set("isfromcloud", "1");
                            }
                            failUpdateRowList.add(bank);
                            continue;
                        }
                        //新增数据
                        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_BEBANK);
                        // New row with the resolved city and province, enabled and in status "C".
                        obj.set("number", unionNumber);
                        obj.set("union_number", unionNumber);
                        obj.set("name", name);
                        obj.set("country", countryObj);
                        obj.set("enable", 1);
                        obj.set("status", "C");
                        obj.set("city", cityObj);
                        obj.set("province", provinceObj);
                        obj.set("creator", userId);
                        obj.set("createtime", currTime);
                        obj.set("modifier", userId);
                        obj.set("modifytime", currTime);
                        //生成id,保证不重复
                        long id = DB.genLongId(ENTITY_BEBANK);
                        // A fresh ID per new row; masterid is set to the same value.
                        obj.set("id", id);
                        obj.set("masterid", id);
                        //新增的值
                        obj.set("bankcatename", bankCateName);
                        obj.set("provincecloud", provincetxt);
                        obj.set("citycloud", citytxt);
                        //原始省市文本及是否已过期
                        obj.set("provincetxt", provincetxt);
                        obj.set("citytxt", citytxt);
                        obj.set("isoverdue", "0");
                        rowList.add(obj);
                    }
                }
            }

            //没有数据
            if (!existData) {
                // An empty response is reported as an invalid address, which makes the result a
                // failure even though nothing threw.
                exceptionMsg.append(ResManager.loadKDString("网址无效未能下载有效数据，请检查公共参数设置是否有误", "BeBankNameListPlugin_46", PROJECT_NAME, new Object[0]));
            }

        } catch (Exception e) {
            // Download or parse errors are recorded but do not stop the save below, so rows parsed
            // before the error are still written.
            logger.error(e);
            exceptionMsg.append(ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            try {
                if (null != br) {
                    br.close();
                }
                if (null != is) {
                    is.close();
                }
                if (null != httpClient) {
                    httpClient.close();
                }
            } catch (IOException e) {
                logger.error(e);
            }
        }

        // 更新已失效的数据
        rowList.addAll(getObjWithDb(failUpdateRowList));
        // Rows are saved from the end backwards in chunks; e.g. 120,000 rows go as [70000,120000),
        // [20000,70000), [0,20000).
        if (!rowList.isEmpty()) {
            int endIndex = rowList.size();
            while (true) {
                // A chunk holds at most 50,000 rows, and the first index never drops below zero.
                int startIndex = Math.max(0, endIndex - 50000);
                // Each chunk commits in its own new transaction, so chunks saved before a failure
                // stay committed.
                try (final TXHandle tx = TX.requiresNew()) {
                    try {
                        DynamicObject[] dataArr = rowList.subList(startIndex, endIndex).toArray(new DynamicObject[0]);
                        // endIndex moves before saving, so the next pass takes the preceding
                        // chunk.
                        endIndex = startIndex;
                        Object[] successObj = SaveServiceHelper.save(dataArr);
                        successNum += successObj.length;
                    } catch (Exception e) {
                        // A failing chunk is rolled back and the loop stops; remaining earlier
                        // chunks are not attempted.
                        tx.markRollback();
                        logger.error(e);
                        exceptionMsg.append(ExceptionUtils.getExceptionStackTraceMessage(e));
                        break;
                    }
                }

                // The chunk that started at index zero was the last one.
                if (startIndex == 0) {
                    break;
                }
            }
        }
        //记录未匹配到城市的省市名称
        if (failedBeBankSet != null && failedBeBankSet.size() > 0) {
            // Division names that could not be matched, logged once as a sorted list.
            logger.error(failedBeBankSet.toString());
        }
        // Without errors the result is TRUE only if there were rows to save; otherwise it reports
        // the data as already current.
        if (exceptionMsg.length() == 0) {
            if (CollectionUtils.isNotEmpty(rowList)) {
                String str = String.format(ResManager.loadKDString("成功导入%s条数据。", "BeBankNameListPlugin_35", PROJECT_NAME, new Object[0]), successNum);
                return Pair.of(exceptionMsg.toString(), Pair.of(Boolean.TRUE, str));
            }
            String str = ResManager.loadKDString("当前已是最新数据。", "BeBankNameListPlugin_36", PROJECT_NAME, new Object[0]);
            return Pair.of(exceptionMsg.toString(), Pair.of(Boolean.FALSE, str));
        }
        String str;
        // With errors, a positive count reports a partial update; zero reports total failure. The
        // flag is FALSE in both cases.
        if (successNum > 0) {
            str = String.format(ResManager.loadKDString("%s条记录完成在线更新，其它未更新数据存在异常", "BeBankNameListPlugin_42", PROJECT_NAME, new Object[0]), successNum);
        } else {
            str = ResManager.loadKDString("在线更新失败", "BeBankNameListPlugin_44", PROJECT_NAME, new Object[0]);
        }
        return Pair.of(exceptionMsg.toString(), Pair.of(Boolean.FALSE, str));

    }


    /**
     * 新接口版本
     */
    private static Pair<String, Pair<Boolean, String>> newInterfaceDown(DynamicObject countryObj, Map<String, DynamicObject> bankMap, Object bebankLoadParameter, Map<String, Object> adminMap, Map<Object, Object> provinceMap) {
        // Never filled in this method, so the log call below it does not fire.
        Set<String> failedBeBankSet = new TreeSet<>();
        List<DynamicObject> failUpdateRowList = new ArrayList<>(10);
        Set<String> numberSet = bankMap.keySet();
        List<DynamicObject> rowList = new ArrayList<>(10);
        Date currTime = new Date();
        long userId = RequestContext.get().getCurrUserId();
        StringBuilder exceptionMsg = new StringBuilder();
        long successNum = 0;
        // Requests only records changed since the latest onlineupdatetime stored on any bank row.
        String sinceDate = getStartDate();
        logger.info("[BeBankHelper]从银企新接口查询数据的起始时间：{}", sinceDate);
        // Pages are numbered from 1.
        int pageNo = 1;
        // Starts at the full page size so the do-while always runs the first request.
        int pageSize = 10000;
        try {
            // The loop ends as soon as a page brings fewer than 10,000 records; e.g. 25,000
            // records arrive as 10,000, 10,000 and 5,000 and stop after page 3, while exactly
            // 20,000 needs an empty third page to stop.
            do {
                String url = "http://web20.cnaps-vendor.example/eb_cloud_cnaps/api/branches?since=" + sinceDate + "&&pageNo=" + pageNo;
                if (null != bebankLoadParameter && !"".equals(((String) bebankLoadParameter).trim())) {
                    // Here the parameter is a base address; the API path, since date and page
                    // number are appended to it.
                    url = (String) bebankLoadParameter + "/eb_cloud_cnaps/api/branches?since=" + sinceDate + "&&pageNo=" + pageNo;
                }
                // A null response, meaning the request failed, ends paging with an error message.
                String str = getHttpResponseStr(url, bebankLoadParameter);

                if (str != null) {
                    // The single JSON line is mapped by fastjson onto BeBankResponseEntity, whose
                    // data list holds the records.
                    BeBankResponseEntity responseEntity = JSONObject.parseObject(str, BeBankResponseEntity.class);

                    if (responseEntity != null) {
                        List<BeBank> bebankList = responseEntity.data;
                        if (bebankList != null && bebankList.size() > 0) {
                            // The page's real size drives the loop condition at the bottom.
                            pageSize = bebankList.size();
                            // One ID is reserved per record in a single call; an existing record
                            // keeps its own ID and leaves its reserved one unused.
                            long[] ids = DB.genLongIds(ENTITY_BEBANK, bebankList.size());
                            int idIndex = 0;
                            for (BeBank beBankObj : bebankList) {
                                // Province and city are passed twice, once as matching input and
                                // once as the raw text to store.
                                BeBankParams beBankParams = new BeBankParams(beBankObj.cnapNo, beBankObj.subBankName, beBankObj.bankName, beBankObj.province, beBankObj.city, beBankObj.province, beBankObj.city, countryObj, userId, currTime, beBankObj.isOverTime, beBankObj.endLifeCycle);
                                // The returned map has exactly one entry: "failUpdateRowList" for
                                // an existing union number or "rowList" for a new one.
                                Map<String, DynamicObject> result = dealBeBankObj(beBankParams, adminMap, provinceMap, numberSet, bankMap, ids[idIndex]);
                                if (result.get("failUpdateRowList") != null) {
                                    failUpdateRowList.add(result.get("failUpdateRowList"));
                                }
                                if (result.get("rowList") != null) {
                                    rowList.add(result.get("rowList"));
                                }
                                idIndex++;
                            }
                        } else {
                            // An empty data list ends paging.
                            pageSize = 0;
                        }
                    } else {
                        pageSize = 0;
                    }
                    // 更新已失效的数据
                    rowList.addAll(getObjWithDb(failUpdateRowList));
                    // Each page is merged and saved before the next request, so at most one page
                    // of rows is held in memory.
                    if (rowList.size() > 0) {
                        int endIndex = rowList.size();
                        while (true) {
                            // Same backward 50,000-row chunking as the text-file path, though a
                            // page never exceeds a single chunk here.
                            int startIndex = Math.max(0, endIndex - 50000);
                            try (final TXHandle tx = TX.requiresNew()) {
                                try {
                                    DynamicObject[] dataArr = rowList.subList(startIndex, endIndex).toArray(new DynamicObject[0]);
                                    endIndex = startIndex;
                                    Object[] successObj = SaveServiceHelper.save(dataArr);
                                    successNum += successObj.length;
                                } catch (Exception e) {
                                    tx.markRollback();
                                    logger.error("[BeBankHelper]批量更新行名行号数据失败。", e);
                                    logger.info("[BeBankHelper]批量更新行名行号数据失败，当前页数：{}", pageNo);
                                    exceptionMsg.append(ExceptionUtils.getExceptionStackTraceMessage(e));
                                    // This break leaves only the chunk loop; paging continues, and
                                    // successNum keeps counting later pages.
                                    break;
                                }
                            }
                            if (startIndex == 0) {
                                break;
                            }

                        }
                    }
                    // Both lists are cleared so the next page does not save these rows again.
                    rowList.clear();
                    failUpdateRowList.clear();
                    //记录未匹配到城市的省市名称
                    if (failedBeBankSet != null && failedBeBankSet.size() > 0) {
                        // Logs and then clears the unmatched names for this page.
                        logger.error(failedBeBankSet.toString());
                        failedBeBankSet.clear();
                    }
                } else {
                    // Stops paging and records an invalid-address message.
                    pageSize = 0;
                    exceptionMsg.append(ResManager.loadKDString("网址无效未能下载有效数据，请检查公共参数设置是否有误", "BeBankNameListPlugin_46", PROJECT_NAME, new Object[0]));
                }
                // Incremented on every pass, including the last one.
                pageNo++;
            } while (pageSize >= 10000);
        } catch (Exception e) {
            logger.error(e);
            exceptionMsg.append(ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        // TRUE needs both no error text and at least one saved row; with no rows saved and no
        // error the data is reported as already current.
        if (exceptionMsg.length() == 0) {
            if (successNum > 0) {
                String str = String.format(ResManager.loadKDString("成功导入%s条数据。", "BeBankNameListPlugin_35", PROJECT_NAME, new Object[0]), successNum);
                return Pair.of(exceptionMsg.toString(), Pair.of(Boolean.TRUE, str));
            }
            String str = ResManager.loadKDString("当前已是最新数据。", "BeBankNameListPlugin_36", PROJECT_NAME, new Object[0]);
            return Pair.of(exceptionMsg.toString(), Pair.of(Boolean.FALSE, str));
        }
        String str;
        if (successNum > 0) {
            str = String.format(ResManager.loadKDString("%s条记录完成在线更新，其它未更新数据存在异常", "BeBankNameListPlugin_42", PROJECT_NAME, new Object[0]), successNum);
        } else {
            str = ResManager.loadKDString("在线更新失败", "BeBankNameListPlugin_44", PROJECT_NAME, new Object[0]);
        }
        return Pair.of(exceptionMsg.toString(), Pair.of(Boolean.FALSE, str));
    }

    /**
     * 获取最新更新时间，没有则返回起始时间
     */
    private static String getStartDate() {
        // Takes the single row with the latest non-null onlineupdatetime by sorting descending
        // with a limit of one.
        DynamicObjectCollection onlineUpdateTimeDy = QueryServiceHelper.query(ENTITY_BEBANK, "onlineupdatetime", new QFilter[]{new QFilter("onlineupdatetime", "is not null", null)}, "onlineupdatetime desc", 1);
        // Fallback when no bank row carries an update time yet, so the first run asks for
        // everything.
        String defaultDate = "19700101";
        if (ObjectUtils.isEmpty(onlineUpdateTimeDy)) {
            return defaultDate;
        }
        Date onlineUpdateTime = onlineUpdateTimeDy.get(0).getDate("onlineupdatetime");
        if (ObjectUtils.isEmpty(onlineUpdateTime)) {
            return defaultDate;
        }

        // Formatted by DateUtils into the string placed in the since query parameter.
        return DateUtils.getDateFormat(onlineUpdateTime);

    }

    /**
     * 处理行名行号数据
     */
    private static Map<String, DynamicObject> dealBeBankObj(BeBankParams beBankParams, Map<String, Object> adminMap, Map<Object, Object> provinceMap, Set<String> numberSet, Map<String, DynamicObject> bankMap, long id) {
        // failUpdateList新旧行名行号数据有变化的数据
        Map<String, DynamicObject> returnResult = new HashMap<String, DynamicObject>(2);
        // Copies the record into locals; provinceStr and municipality are shortened during
        // matching, while the text fields keep the downloaded values.
        DynamicObject countryObj = beBankParams.countryObj;
        long userId = beBankParams.userId;
        Date currTime = beBankParams.currTime;
        String unionNumber = beBankParams.unionNumber;
        String name = beBankParams.name;
        String bankCateName = beBankParams.bankCateName;
        String provinceStr = beBankParams.provinceStr;
        String municipality = beBankParams.municipality;
        String provincetxt = beBankParams.provinceTxt;
        String citytxt = beBankParams.cityTxt;
        String isOverDue = beBankParams.isOverDue;
        Date endLifeCycle = beBankParams.endLifeCycle;
        // Same three-step matching as the text-file path: normalized key, then suffix stripping
        // with getCityName, then the five-character prefecture cut.
        Object cityObj = getCity(adminMap, getAdminKey(provinceStr + SEPARATOR_LINE + municipality));
        if (cityObj == null) {
            provinceStr = getAdmin(provinceStr);
            municipality = getAdmin(municipality);
            String replacedCityName = getCityName(provinceStr, municipality);
            if (replacedCityName != null) {
                cityObj = getCity(adminMap, replacedCityName);
            }
        }
        // Only reached with a municipality already shortened by getAdmin, which leaves names
        // ending in "自治州" whole, so the cut applies to the full name.
        if (cityObj == null && municipality.endsWith("自治州")) {
            municipality = municipality.substring(0, municipality.length() - 5);
            cityObj = getCity(adminMap, provinceStr, municipality);
        }
        // Stays null when no city matched; the row is then saved without a city or province
        // reference.
        Object provinceObj = null;
        if (cityObj != null) {
            provinceObj = provinceMap.get(((DynamicObject) cityObj).getPkValue());
        }
        //更新表,过滤已存在行名行号
        DynamicObject bank = BusinessDataServiceHelper.newDynamicObject(ENTITY_BEBANK);
        // An existing union number reuses that row's ID and is returned for merging; province and
        // city text are written only if the stored row came from the download.
        if (numberSet.contains(unionNumber)) {
            bank.set("id", bankMap.get(unionNumber).get("id"));
            boolean isFromCloud = bankMap.get(unionNumber).getBoolean("isfromcloud");
            if (isFromCloud) {
                bank.set("provincetxt", provincetxt);
                bank.set("citytxt", citytxt);
                bank.set("isfromcloud", "1");
            }
            returnResult.put("failUpdateRowList", bank);
        } else {
            // New rows get the reserved ID plus creation fields and are marked as downloaded.
            bank.set("id", id);
            bank.set("enable", 1);
            bank.set("createtime", currTime);
            bank.set("creator", userId);
            bank.set("status", "C");
            bank.set("provincetxt", provincetxt);
            bank.set("citytxt", citytxt);
            bank.set("isfromcloud", "1");
            returnResult.put("rowList", bank);
        }
        bank.set("masterid", bank.get("id"));
        // This timestamp is what getStartDate reads next time, so the next download asks only for
        // later changes.
        bank.set("onlineupdatetime", currTime);
        bank.set("number", unionNumber);
        bank.set("union_number", unionNumber);
        bank.set("name", name);
        bank.set("country", countryObj);
        bank.set("modifier", userId);
        bank.set("modifytime", currTime);
        //新增的值
        bank.set("bankcatename", bankCateName);
        bank.set("provincecloud", provincetxt);
        bank.set("citycloud", citytxt);
        // Null references are left unset, so merging onto an existing row keeps its current
        // province and city.
        if (null != provinceObj) {
            bank.set("province", provinceObj);
        }
        if (null != cityObj) {
            bank.set("city", cityObj);
        }
        //是否已过期及生命周期结束日期
        bank.set("isoverdue", isOverDue);
        // Expiry flag and end-of-life date come from the downloaded record, unlike the text-file
        // path, which always writes "0".
        bank.set("endlifecycle", endLifeCycle);
        return returnResult;
    }

    /**
     * 获取网址结果
     *
     * @param url 调用地址
     */
    public static String getHttpResponseStr(String url, Object bebankLoadParameter) {
        // Returns null on any failure; callers treat null as an unusable address.
        InputStream is = null;
        BufferedReader br = null;
        CloseableHttpClient httpClient = null;
        String str = null;
        try {

            httpClient = HttpClients.createDefault();
            HttpGet httpUrl = new HttpGet(url);
            httpUrl.setConfig(RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT).setSocketTimeout(SOCKET_TIMEOUT).build());
            HttpResponse response = httpClient.execute(httpUrl);

            HttpEntity entity = response.getEntity();
            is = entity.getContent();
            // The API response is decoded as UTF-8.
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            // Only the first line is read, so the JSON must arrive on a single line.
            str = br.readLine();

        } catch (Exception ex) {
            // Errors are logged and swallowed; the caller sees only the null result.
            logger.error(ex);
        } finally {
            try {
                if (null != br) {
                    br.close();
                }
                if (null != is) {
                    is.close();
                }
                if (null != httpClient) {
                    httpClient.close();
                }
            } catch (Exception ex) {
            }
        }
        return str;
    }

    /**
     * 近似匹配
     */
    private static String getCityName(String provinceStr, String municipality) {
        // Null means no substitution, and the caller then skips this lookup.
        String replacedCityName = null;
        // The four municipalities map to one fixed district key whatever the downloaded district
        // is; e.g. province "北京" gives "北京_海淀".
        if ("重庆".equals(provinceStr)) {
            replacedCityName = "重庆_万州";
        } else if ("北京".equals(provinceStr)) {
            replacedCityName = "北京_海淀";
        } else if ("天津".equals(provinceStr)) {
            replacedCityName = "天津_南开";
        } else if ("上海".equals(provinceStr)) {
            replacedCityName = "上海_黄浦";
        } else if ("延边".equals(municipality)) {
            replacedCityName = "吉林_延边朝鲜族";
        } else if ("思茅".equals(municipality)) {
            replacedCityName = "云南_普洱";
        } else if ("巢湖".equals(municipality)) {
            replacedCityName = "安徽_合肥";
        } else if ("鹰谭".equals(municipality)) {
            replacedCityName = "江西_鹰潭";
        } else if ("襄樊".equals(municipality)) {
            replacedCityName = "湖北_襄阳";
        } else if ("吉首".equals(municipality)) {
            replacedCityName = "湖南_湘西";
        } else if ("株州".equals(municipality)) {
            replacedCityName = "湖南_株洲";
        } else if ("图木舒克".equals(municipality)) {
            replacedCityName = "新疆_图木舒";
        } else if ("莱芜".equals(municipality)) {
            replacedCityName = "山东_济南";
        }
        return replacedCityName;
    }

    /**
     * Turns update rows into database rows ready to save: loads each by ID, copies over every
     * non-null field except createtime, and skips empty strings on text fields. IDs not found in
     * the database are dropped; an empty or null input is returned unchanged.
     */
    private static List<DynamicObject> getObjWithDb(List<DynamicObject> rowList) {
        if (rowList == null || rowList.size() < 1) {
            return rowList;
        }
        // Metadata is taken from the first row, so every row in the list must belong to the same
        // entity.
        MainEntityType entryType = EntityMetadataCache.getDataEntityType(rowList.get(0).getDataEntityType().getName());
        // Loads all rows in one call by their IDs.
        DynamicObject[] rowListFromDb = BusinessDataServiceHelper.load(rowList.stream().map(o -> o.get("id")).toArray(), entryType);
        // Keys the loaded rows by primary key so each update row finds its database row.
        Map<Object, DynamicObject> rowListFromDbMap = Arrays.stream(rowListFromDb).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        Set<String> fields = entryType.getFields().keySet();
        for (DynamicObject row : rowList) {
            // An ID with no database row is dropped, because only loaded rows are returned.
            if (!rowListFromDbMap.containsKey(row.get("id"))) {
                continue;
            }
            DynamicObject rowFromDb = rowListFromDbMap.get(row.get("id"));
            for (String field : fields) {
                // createtime keeps its stored value even when the update row set one.
                if ("createtime".equals(field)) {
                    continue;
                }
                try {
                    Object updateObj = row.get(field);
                    // Null values mean unset and never overwrite the stored value.
                    if (updateObj == null) {
                        continue;
                    }
                    IDataEntityProperty property = entryType.getFields().get(field);
                    // An empty string on a text field also leaves the stored value untouched.
                    if (property instanceof TextProp) {
                        String updateStr = updateObj.toString();
                        if (updateStr.isEmpty()) {
                            continue;
                        }

                    }
                    rowFromDb.set(field, updateObj);
                } catch (Exception e){
                    logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        }
        // Returns all loaded rows, including any to which no field was copied.
        return rowListFromDbMap.values().stream().collect(Collectors.toList());
    }

    /**
     * Full province names mapped to the short forms used in keys; getAdminKey applies it before
     * suffix stripping.
     */
    private static final Map<String, String> provinceMapping = new HashMap<>();
    /**
     * Full names of prefectures, autonomous counties and some districts mapped to short forms, for
     * names that suffix stripping alone cannot shorten.
     */
    private static final Map<String, String> cityMapping = new HashMap<>();

    static {
        // Autonomous regions cannot be shortened by cutting a fixed suffix, so they are listed
        // whole.
        provinceMapping.put("内蒙古自治区", "内蒙古");
        provinceMapping.put("宁夏回族自治区", "宁夏");
        provinceMapping.put("广西壮族自治区", "广西");
        provinceMapping.put("新疆维吾尔自治区", "新疆");
        provinceMapping.put("西藏自治区", "西藏");
    }

    static {
        // Some entries map a place to a different division, e.g. three districts all become
        // "滨海新区".
        cityMapping.put("大理白族自治州", "大理");
        cityMapping.put("德宏傣族景颇族自治州", "德宏");
        cityMapping.put("怒江傈僳族自治州", "怒江");
        cityMapping.put("文山壮族苗族自治州", "文山");
        cityMapping.put("楚雄彝族自治州", "楚雄");
        cityMapping.put("红河哈尼族彝族自治州", "红河");
        cityMapping.put("西双版纳傣族自治州", "西双版纳");
        cityMapping.put("迪庆藏族自治州", "迪庆");
        cityMapping.put("延边朝鲜族自治州", "延边朝鲜族");
        cityMapping.put("凉山彝族自治州", "凉山");
        cityMapping.put("甘孜藏族自治州", "甘孜");
        cityMapping.put("阿坝藏族羌族自治州", "阿坝");
        cityMapping.put("恩施土家族苗族自治州", "恩施");
        cityMapping.put("临夏回族自治州", "临夏");
        cityMapping.put("甘南藏族自治州", "甘南");
        cityMapping.put("黔东南苗族侗族自治州", "黔东南");
        cityMapping.put("黔南布依族苗族自治州", "黔南");
        cityMapping.put("黔西南布依族苗族自治州", "黔西南");
        cityMapping.put("神农架林区", "神农架");
        cityMapping.put("伊犁哈萨克自治州", "伊犁");
        cityMapping.put("博尔塔拉蒙古自治州", "博尔塔拉");
        cityMapping.put("巴音郭楞蒙古自治州", "巴音郭楞");
        cityMapping.put("昌吉回族自治州", "昌吉");
        cityMapping.put("果洛藏族自治州", "果洛");
        cityMapping.put("海北藏族自治州", "海北");
        cityMapping.put("海西蒙古族藏族自治州", "海西");
        cityMapping.put("玉树藏族自治州", "玉树");
        cityMapping.put("黄南藏族自治州", "黄南");
        cityMapping.put("海南藏族自治州", "海南藏族");
        cityMapping.put("克孜勒苏柯尔克孜自治州", "克孜勒苏柯尔克孜");
        cityMapping.put("湘西土家族苗族自治州", "湘西");
        cityMapping.put("樟木口岸镇", "日喀则");
        cityMapping.put("临夏县", "临夏");
        cityMapping.put("蓟州区", "蓟县");
        cityMapping.put("图木舒克市", "图木舒");
        cityMapping.put("塘沽区（滨海新区）", "滨海新区");
        cityMapping.put("汉沽区（滨海新区）", "滨海新区");
        cityMapping.put("大港区（滨海新区）", "滨海新区");
        cityMapping.put("白沙黎族自治县", "白沙");
        cityMapping.put("保亭黎族苗族自治县", "保亭");
        cityMapping.put("昌江黎族自治县", "昌江");
        cityMapping.put("乐东黎族自治县", "乐东");
        cityMapping.put("陵水黎族自治县", "陵水");
        cityMapping.put("彭水苗族土家族自治县", "彭水");
        cityMapping.put("琼中黎族苗族自治县", "琼中");
        cityMapping.put("石柱土家族自治县", "石柱");
        cityMapping.put("秀山土家族苗族自治县", "秀山");
        cityMapping.put("酉阳土家族苗族自治县", "酉阳");
    }

    /**
     * 地址转换
     */
    private static String getAdmin(String str) {
        // Removes one administrative suffix, e.g. "喀什地区" to "喀什", "广东省" to "广东", "锡林郭勒盟" to
        // "锡林郭勒".
        if (str.endsWith("地区")) {
            str = str.substring(0, str.length() - 2);//去掉地区两个字
        } else if (str.endsWith("省") || str.endsWith("市") || str.endsWith("盟")) {
            str = str.substring(0, str.length() - 1);//去掉省，市，盟
        } else if (str.length() > 2) {
            // 州, 县 and 区 are cut only from names longer than two characters, so "徐州" stays whole;
            // names ending in 自治州 or 自治县 are kept and logged.
            if (str.endsWith("州")) {
                if (str.endsWith("自治州")) {
                    logger.info("存在未映射简称的自治州，名称为：" + str + "，如要关联请全文匹配");
                } else {
                    str = str.substring(0, str.length() - 1); // 去掉州
                }
            } else if (str.endsWith("县")) {
                if (str.endsWith("自治县")) {
                    logger.info("存在未映射简称的自治县，名称为：" + str + "，如要关联请全文匹配");
                } else {
                    str = str.substring(0, str.length() - 1); // 去掉县
                }
            } else if (str.endsWith("区")) {
                // Names ending in 新区 or 林区 are kept whole; other districts lose the 区, e.g. "朝阳区"
                // becomes "朝阳".
                if (!str.endsWith("新区") && !str.endsWith("林区")) {
                    str = str.substring(0, str.length() - 1); // 去掉区
                } else {
                    logger.info("存在未映射简称的区，名称为：" + str + "，如要关联请全文匹配");
                }
            }
        }
        return str;
    }

    /**
     * 转换admin 到key
     */
    private static String getAdminKey(String adminFullName) {
        // Underscore is tried before the dot; a name with neither is returned unchanged.
        String[] adminArr;
        if (adminFullName.contains(SEPARATOR_LINE)) {
            adminArr = adminFullName.split(SEPARATOR_LINE);
        } else if (adminFullName.contains(".")) {
            adminArr = adminFullName.split(SEPARATOR_DOT);
        } else {
            return adminFullName;
        }
        // A name that splits into fewer than two parts is returned unchanged; only the first two
        // parts are used, so a third level would be dropped.
        if (adminArr.length < 2) {
            return adminFullName;
        }
        String province = adminArr[0];
        String city = adminArr[1];
        // Table lookups run on the full names first, then getAdmin strips any remaining suffix;
        // e.g. "新疆维吾尔自治区_伊犁哈萨克自治州" becomes "新疆_伊犁".
        String replacedProvince = provinceMapping.get(province);
        String replacedCity = cityMapping.get(city);
        if (replacedProvince != null) {
            province = replacedProvince;
        }
        if (replacedCity != null) {
            city = replacedCity;
        }
        // The city is shortened first, then the province.
        city = getAdmin(city);
        province = getAdmin(province);
        return province + SEPARATOR_LINE + city;
    }

    /**
     * 查询城市
     */
    private static Object getCity(Map<String, Object> adminMap, String provinceStr, String municipality) {
        // Joins the two names without normalizing, so both must already be in key form.
        return getCity(adminMap, provinceStr + SEPARATOR_LINE + municipality);
    }

    /**
     * 查询城市
     */
    private static Object getCity(Map<String, Object> adminMap, String fullNameStr) {
        // Exact map lookup; null when no enabled level-2 division has that key.
        return adminMap.get(fullNameStr);
    }

}
