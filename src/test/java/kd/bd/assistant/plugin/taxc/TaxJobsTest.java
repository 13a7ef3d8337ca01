package kd.bd.assistant.plugin.taxc;

import static standin.Scripts.assertLog;

import org.junit.jupiter.api.Test;

/** Jobs TAX2-TAX22: tax rates, their import, tax categories, minimum taxes, invoice type groups and the maps. */
class TaxJobsTest {
    /**
     * Progressive rate types need a rate table, so import refuses them.
     */
    private static final String IMPORT_REFUSED = "税率类型为超额累进税率/全额累进税率，需填写税率表，暂不支持引入。";

    /**
     * Extent and minimum tax become required or optional together, and minimum tax resets to [0]
     * when optional. Clearing the system clears the category.
     */
    @Test
    void requiredFieldsFollowValueTypeAndRateTypeAndSystemClearsCategory() {
        assertLog("tax/rate-fields.txt",
                "mustInput true: extent", "mustInput true: minimumtax", "mustInput false: taxunit",
                "mustInput false: taxunit", "mustInput true: taxunit", "mustInput false: taxunit",
                "mustInput false: extent", "mustInput false: minimumtax", "value minimumtax = [0]",
                "mustInput true: extent", "mustInput true: minimumtax", "value taxcategoryid = null");
    }

    /**
     * The category F7 needs a system first. The number must be free among the other rates of the
     * org, as R01 under O100 is not.
     */
    @Test
    void categoryF7NeedsTheSystemAndNumberMustBeFreeAmongOtherRates() {
        assertLog("tax/rate-save.txt",
                "tip: 请填写税收制度", "cancel: f7 taxcategoryid",
                "f7 taxcategoryid filter: taxationsysid = 11", "f7 taxcategoryid rows: 301",
                "error: O100 总部下存在相同的编码:R01", "cancel: save", "op save: success", "op save: success");
    }

    @Test
    void rowExtentIsEditedInTheExtentDialogOfferingOnlyTheExtentColumn() {
        // The saved condition without its closing "]}". Each use appends it, either directly or
        // after added.
        String restored = "{\"_Type_\":\"FilterCondition\",\"filterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"compareType\":\">\","
                + "\"fieldName\":\"extent\",\"logic\":\"and\",\"value\":[\"100\"]}";
        String added = "{\"_Type_\":\"SimpleFilterRow\",\"compareType\":\"<=\",\"fieldName\":\"extent\",\"logic\":\"and\","
                + "\"value\":[\"500\"]}";
        // Only the extent column, with its six operators, is offered.
        String columns = "filtergrid filtergridap columns = extent 区间 [=, !=, >, <, >=, <=]";
        // Both rows are joined with "and" into 区间 > 100 and 区间 <= 500. Closing without data leaves
        // extent as it was.
        assertLog("tax/extent.txt",
                "showForm: bd_extentfilter status=ADDNEW show=Modal params={extentjson_tag=" + restored + "]}, entityFLag=bd_taxrate} "
                        + "callback=operationcolumnap_0",
                columns, "filtergrid filtergridap entity = bd_taxrate", "filtergrid filtergridap = [extent > 100]",
                "returnData: {extent=区间 > 100 and 区间 <= 500, extentjson=" + restored + "," + added + "]}}", "close",
                "value extent = [区间 > 100 and 区间 <= 500, ]", "value extentjson_tag = [" + restored + "," + added + "]}, ]",
                columns, "close", "value extent = [区间 > 100 and 区间 <= 500, ]",
                "showForm: bd_extentfilter status=ADDNEW show=Modal params={extentjson_tag=, entityFLag=bd_minimumtax} "
                        + "callback=operationcolumnap_0",
                columns, "filtergrid filtergridap entity = bd_minimumtax", "value extent = [区间 < 9]");
    }

    /**
     * Rows 2 and 3 fail, and R1 and R6 are imported.
     */
    @Test
    void progressiveRatesAreNotImported() {
        assertLog("tax/rate-import.txt", "import row 2 failed: " + IMPORT_REFUSED, "import row 3 failed: " + IMPORT_REFUSED,
                "import: {number=R1, taxratetype={number=SLLX-01}}", "import: {number=R6}");
    }

    /**
     * An empty area set becomes "id = -1" rather than an empty in-list.
     */
    @Test
    void taxAreaOfCategoryComesFromTheCurrentAreasOfTheSystemsCountry() {
        assertLog("tax/category.txt", "tip: 请先选择税收制度。", "cancel: f7 taxarea",
                "value taxarea = [61]", "f7 taxarea filter: id in (61,62)", "f7 taxarea rows: 61, 62",
                "value taxarea = []", "f7 taxarea filter: id = -1");
    }

    @Test
    void minimumTaxAreaAndCategoryFollowTheSystem() {
        assertLog("tax/minimum.txt", "f7 taxarea filter: id = -1", "f7 taxcategoryid filter: none",
                "value taxarea = 61", "f7 taxarea filter: id in (61,62)", "f7 taxcategoryid filter: id in (301)",
                "value taxarea = null", "f7 taxarea filter: id = -1");
    }

    /**
     * Deletion is refused for the root, non-group nodes, preset data, groups holding types and
     * referenced groups.
     */
    @Test
    void invoiceTypeGroupIsDeletedOnlyWhenFreeAndNotPreset() {
        assertLog("tax/invoice-group.txt", "tip: 不允许删除根节点", "tip: 请选择有效的分组节点", "tip: 系统预设数据，不可删除",
                "tip: 普通发票: 该分组下存在发票类型，不可删除", "children 82: 83 电子普通发票, 84 通行费发票",
                "tip: 删除失败:该单据已被引用，不能删除", "success: 删除成功", "children 82: 84 通行费发票", "row: id=81", "row: id=82",
                "row: id=84");
    }

    /**
     * The picked names are joined with "," into basedatavalues. A new type clears only that text
     * and keeps the numbers.
     */
    @Test
    void pickedValuesFillTheEntryAndNewTypeClearsOnlyTheText() {
        assertLog("tax/usemap.txt", "tip: 请先选择基础资料类型", "error: 基础资料打开异常",
                "showForm: bos_listf7 bill=bd_material status=ADDNEW show=Modal params={selectaction=doOpenParent, "
                        + "modeltype=BaseFormModel, isShowAllNoOrg=true} callback=selectBasedataValue",
                "returnData: [1, 2]", "close",
                "value basedatavalueid = [1, 2]", "value basedatanumber = [M01, M02]", "value basedatavalue = [螺钉, 螺母]",
                "value basedatavalues = 螺钉,螺母", "value basedatavalues = null", "value basedatanumber = [M01, M02]");
    }

    /**
     * Values are found by number, and an unknown number such as M09 cancels the row.
     */
    @Test
    void importedValuesAreFoundByNumber() {
        assertLog("tax/usemap-import.txt",
                "import: {basedatatype={number=bd_material}, bd_taxusemapbase=[{basedatanumber=M01, basedatavalueid=1}, "
                        + "{basedatanumber=M02, basedatavalueid=2}]}",
                "cancel: import: 编码为M09查不到数据。", "import: {basedatatype={number=bd_material}}",
                "cancel: import: 请先选择基础资料类型");
    }

    /**
     * The group F7 is limited to standard 601, and material is enabled only while groups are
     * chosen. The material F7 lists only materials of those groups, here ids 1 and 2.
     */
    @Test
    void levyRefundGroupsAndMaterialsFollowTheStandard() {
        assertLog("tax/levyrefund.txt", "enable false: material",
                "f7 materialgroupstandard params: {isShowAllNoOrg=true}",
                "f7 materialgroup filter: standard = 601", "f7 materialgroup params: {isShowAllNoOrg=true}",
                "enable true: material", "f7 material filter: id in (1,2)", "f7 material params: {isShowAllNoOrg=true}",
                "enable true: material", "value material = []", "enable false: material", "enable true: material",
                "enable false: material", "value materialgroup = []", "value material = []",
                "f7 materialgroup rows: 611, 612, 613", "f7 material rows: 3");
    }
}
