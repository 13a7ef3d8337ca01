/*
 * Scripts for financial institutions, their trees and lists, bank branches, the import list and
 * the online branch download. Several tests also check the returned log for counts or for absent
 * lines.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static standin.Scripts.assertLog;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs FO1-FO30 and BB1-BB4: financial institutions, their trees and lists, bank branches and their download. */
class FinOrgJobsTest {
    /**
     * Prefix of exception lines; the expected messages keep their unformatted %s placeholders.
     */
    private static final String NODE_TYPE = "exception: KDException: ";

    @Test
    void nodeTypesBreakingARuleKeepTheTreeListFromOpening() {
        // Expected refusals, in order: no node types, a blank type name, special characters
        // (twice), a duplicate name, and a missing parent.
        List<String> log = assertLog("finorg/nodetypes.txt", NODE_TYPE + "节点类型不能为空", NODE_TYPE + "节点类型名称不能为空",
                NODE_TYPE + "节点名称不能包含特殊字符:%1$s或%2$s", NODE_TYPE + "节点名称不能包含特殊字符:%1$s或%2$s",
                NODE_TYPE + "节点类型名称不能重复", NODE_TYPE + "父节点不能为空, 如果为一级节点, 请指定父节点为:%s#ROOT");
        // No list filter may be logged, so a refused tree list never reaches its bills.
        assertFalse(log.stream().anyMatch(l -> l.startsWith("filter")));
    }

    @Test
    void treeByLocationAndByTypeFiltersTheListByTheNodeClickedAndKeepsChildrenCachedUntilNew() {
        // Node ids are type#id paths joined by slashes. By location, a city click filters city =
        // 14; by type, a category click filters type and category, and a settlement center filters
        // its long number and descendants via 'F02!%'. After a new center, key_forece_refresh
        // reloads the cached children once and is then cleared.
        assertLog("finorg/tree.txt", "visible false: flexpanelap11,flexpanel_treebtn",
                "children 0: country#1 中国, country#2 美国", "visible false: resinlink",
                "children country#1: country#1/province#11 北京, country#1/province#13 广东",
                "children country#1/province#13: country#1/province#13/city#14 深圳市",
                "children country#1/province#13/city#14: none", "filter: none", "filter: city = 14",
                "row: number=F0201, name=, logo=",
                "children country#2: country#2/city#21 纽约",
                "children 0: fintype#1 银行, fintype#2 结算中心", "filter: none",
                "children fintype#1: fintype#1/bankcate#0 未命名, fintype#1/bankcate#31 工商银行",
                "children fintype#1/bankcate#31: none", "filter: finorgtype = 1 and bank_cate = 31",
                "children fintype#2: fintype#2/finorg#203 集团结算中心",
                "filter: finorgtype = 2 and (longnumber = 'F02' or longnumber like 'F02!%')", "row: number=F0201, name=, logo=",
                "children fintype#2/finorg#203: fintype#2/finorg#203/finorg#204 ",
                "op save: success", "children fintype#2: fintype#2/finorg#203 集团结算中心",
                "showForm: bd_finorginfo status=ADDNEW show=MainNewTabPage params={finTypeId=2}",
                "value cache.key_forece_refresh = true",
                "children fintype#2: fintype#2/finorg#203 集团结算中心, fintype#2/finorg#1000001 新结算中心",
                "value cache.key_forece_refresh = null", "value finorgtype = 2", "children 0: fintype#2 结算中心");
    }

    @Test
    void institutionTypeSetsTheFieldsShownAndTheLogo() {
        // Type 2 shows and requires org and sets the default icon; the bank type shows and
        // requires bank_cate with a category logo; other switches toggle simple_name and
        // org_number.
        assertLog("finorg/edit.txt", "visible true: org", "mustInput true: org", "value finorgtype = 2",
                "value logo = http://127.0.0.1/ierp/icons/pc/other/financial_institutions.png",
                "visible false: org", "visible true: bank_cate", "mustInput true: bank_cate", "value logo = null",
                "value logo = http://127.0.0.1/ierp/images/icbc.png", "value logo = null",
                "visible true: org", "mustInput false: org",
                "visible true: simple_name", "visible true: org_number", "visible true: bank_cate",
                "visible false: bank_cate", "visible true: simple_name", "visible true: org_number",
                "value logo = http://127.0.0.1/ierp/icons/pc/other/financial_institutions.png",
                "visible false: org", "visible false: simple_name", "visible false: org_number");
    }

    @Test
    void bankBranchFillsTheInstitutionAndParentPickerKeepsToItsType() {
        // The parent F7 keeps to type 1 and passes finType. A picked branch fills its name,
        // address, codes and division and matches a bank category, or gives a tip when none
        // matches; without a type, all five rows are listed.
        assertLog("finorg/bank.txt", "value logo = http://127.0.0.1/ierp/images/icbc.png",
                "f7 parent filter: finorgtype = 1", "f7 parent params: {finType=1}", "f7 parent rows: 201, 202, 205",
                "value name = 中国工商银行北京西单支行", "value address = 西单北大街1号", "value telephone = 010-1",
                "value country = 1", "value province = 11", "value city = 12", "value union_number = 102100099996",
                "value swift_code = ICBKCNBJ", "value bank_cate = 31", "value bank_cate = 32",
                "tip: 未找到匹配的银行类别, 请手动添加", "value bank_cate = null",
                "f7 parent filter: none", "f7 parent rows: 203, 201, 202, 204, 205");
    }

    @Test
    void openingKeepsTheParentAndThePassedTypeIsAppliedOnce() {
        // The save keeps parent 201, and after refresh the passed type 1 is applied only once.
        assertLog("finorg/keep.txt", "op save: success", "row: parent=201", "op refresh: success", "value finorgtype = 1");
    }

    @Test
    void operationLogOfTheInstitutionAndItsUser() {
        // The log form filters on number F01 in the description; the user link opens user 7 for
        // viewing.
        assertLog("finorg/oplog.txt", "op showlog: success",
                "showForm: bd_finoplog status=ADDNEW show=Modal params={biz_obj=bd_finorginfo, number=F01}",
                "filter: bizobj.number = 'bd_finorginfo' and opdescription like '编号F01%'", "row: id=61",
                "showForm: bos_user status=VIEW pk=7 show=Modal",
                "filter: bizapp.number = 'bd' and bizobj.number = 'bd_finorginfo'", "row: id=62");
    }

    @Test
    void provinceAndCityFollowTheCountry() {
        // Mainland China enables province and chains city by province number; another country
        // hides province and lists that country's cities where iscity = true.
        assertLog("finorg/division.txt", "enable true: province", "visible true: province", "enable false: city",
                "enable true: city", "value cache.KEY_IS_CHINA_MAINLAND = true",
                "f7 province filter: country = 1 and level = 1", "f7 city filter: parent.number = '110000'",
                "value city = null", "enable false: province", "visible false: province", "enable true: city",
                "value province = null", "value city = null", "value cache.KEY_IS_CHINA_MAINLAND = false",
                "f7 city filter: country = 2 and iscity = true", "f7 city rows: 21");
    }

    @Test
    void institutionListOrdersShowsLogosAndAsksOnceForMissingBankCategories() {
        // The list is ordered by number with logo URLs, and it asks about the one institution that
        // has no bank category; KEY_BANKCATE is set empty and then cleared.
        List<String> log = assertLog("finorg/list.txt",
                "row: number=F01, name=工商银行北京分行, logo=http://127.0.0.1/ierp/images/icbc.png",
                "row: number=F0101, name=工商银行海淀支行, logo=", "row: number=F02, name=集团结算中心, logo=",
                "confirm: 1条合作金融机构没有维护“银行类别”，会影响数据过滤和统计，立刻进行维护？ [callback KEY_BANKCATE]",
                "visible false: resinlink", "filter: bank_cate = 0 and finorgtype.type = '0' and enable = true",
                "row: number=F03, name=Citibank, logo=", "value cache.KEY_BANKCATE = ", "value cache.KEY_BANKCATE = null",
                "filter city.number: level = 2", "f7 city.id filter: level = 2",
                "showForm: null bill=bd_bankcgsetting status=ADDNEW show=MainNewTabPage", "visible true: resinlink");
        // Exactly one confirm line is allowed.
        assertEquals(1, log.stream().filter(l -> l.startsWith("confirm")).count());
    }

    @Test
    void bankBranchesAreBroughtInFromTheImportList() {
        // Import first needs a coding rule; the import F7 shows the location tree, imports two
        // rows, reports F03 without a category, and returns ids 501 and 503.
        assertLog("finorg/resin.txt", "tip: 请先设置编码规则",
                "showForm: bos_listf7 bill=bd_bebank status=ADDNEW show=Modal params={resin=true} callback=KEY_RESIN",
                "visible false: btnok", "visible true: btn_resin,resinlink", "children 0: country#1 中国, country#2 美国",
                "children country#1: country#1/province#11 北京, country#1/province#13 广东",
                "children country#2: country#2/city#21 纽约", "filter: province = '13'",
                "row: id=502, number=105584000005, name=深圳罗湖支行", "cancel: link number", "op resin: success",
                "message: 已成功引入2条数据 | 所引入数据编码F03未能匹配到银行类别，请手工指定银行类别。",
                "returnData: [501, 503]", "close", "row: number=F03, name=Citibank, logo=", "op refresh: success");
    }

    @Test
    void exceptionListShowsBranchesWhoseCloudPlaceDiffers() {
        // Branch 502 is listed and confirmed, and the tips container is hidden afterwards.
        assertLog("finorg/bebank.txt", "filter: id in (502)", "row: id=502, number=105584000005, name=深圳罗湖支行",
                "op confirm: success", "filter: id in (502)", "visible false: tipscontainer", "visible false: tipscontainer");
    }

    @Test
    void downloadStoresNewAndChangedBranchesThenFindsNothingNewer() {
        // The first run imports 3 rows and the next finds nothing newer. Later runs cover another
        // import, an invalid URL, a refusal while an update is already running, and a 10000-row
        // batch that reports the remaining rows as failed.
        assertLog("finorg/download.txt", "log info: [BeBankHelper]从银企新接口查询数据的起始时间：19700101",
                "log info: 成功导入3条数据。", "task FinOrgDownloadTask: done",
                "row: number=102100099996, name=中国工商银行北京西单支行营业部, province=11, city=12, provincetxt=北京市, isoverdue=0, endlifecycle=2030-12-31",
                "row: number=105584000005, name=深圳罗湖支行, province=13, city=14, provincetxt=广东, isoverdue=, endlifecycle=null",
                "row: number=103100000026, name=中国农业银行北京分行, province=11, city=12, provincetxt=北京市, isoverdue=0, endlifecycle=null",
                "row: number=104584000003, name=中国银行深圳分行, province=13, city=14, provincetxt=广东省, isoverdue=1, endlifecycle=2021-06-30",
                "log info: 当前已是最新数据。", "task FinOrgDownloadTask: done",
                "log info: 成功导入3条数据。", "task FinOrgDownloadTask: done",
                "log info: 在线更新失败", "exception: KDException: 网址无效未能下载有效数据，请检查公共参数设置是否有误",
                "exception: KDException: 当前正在进行行名行号更新, 请稍后再试",
                "log info: 成功导入10000条数据。", "task FinOrgDownloadTask: done",
                "log info: 10000条记录完成在线更新，其它未更新数据存在异常",
                "exception: KDException: 网址无效未能下载有效数据，请检查公共参数设置是否有误");
    }
}
