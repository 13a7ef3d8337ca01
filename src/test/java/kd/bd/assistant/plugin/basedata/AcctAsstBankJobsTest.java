/*
 * Scripts for account purposes, auxiliary dimension types and bank accounts; two tests also check
 * the returned log for today's open date and for the final save.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Scripts.assertLog;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs OB1-OB23: account purposes, auxiliary dimension types and bank accounts. */
class AcctAsstBankJobsTest {
    /**
     * Filter fragment, completed with an org id list, that keeps accounts with no transfer-view
     * org or with one outside those orgs.
     */
    private static final String TRANSFER = "transfervieworgentry.transfervieworg is null or transfervieworgentry.transfervieworg not in ";

    @Test
    void purposeTreeFollowsFilterPanelSyncAndTreeRefresh() {
        // The tree children and the cached org and enable flags follow the filter panel; after the
        // sync, a row with blank number and name is expected, and the tree refresh reloads.
        assertLog("acctbank/acctpurpose.txt",
                "children 0: 1 工资", "value cache._org_cache_ = 100", "value cache._enable_cache_ = 1",
                "children 0: 3 贷款", "value cache._org_cache_ = 101",
                "row: id=3, number=AP03, name=贷款", "op sync: success", "row: number=, name=",
                "children 0: 3 贷款", "op tblrefresh: success");
    }

    @Test
    void dimensionF7OffersSharedAndSuperiorsDimensions() {
        // Under orgs 100 to 102, the F7 offers ctrlstrategy '5' types plus ctrlstrategy '6' types
        // created by those orgs; the last case filters on flexid only.
        assertLog("acctbank/asstact-controller.txt",
                "f7 asstacttype filter: flexid = 2 and ctrlstrategy = '5' or (createorg.id in (100,101,102) and ctrlstrategy = '6')",
                "f7 asstacttype rows: 1, 2, 3",
                "f7 asstacttype rows: 1, 2",
                "f7 asstacttype filter: flexid = 2", "f7 asstacttype rows: 1, 2, 3");
    }

    @Test
    void dimensionListCreateOrgReachesFilterNewDeleteAndExport() {
        // Create org 101 is cached and passed to delete and to new; with org 0 cached, new is
        // refused until a create org is chosen.
        assertLog("acctbank/asstact-list.txt",
                "filter: flexid = 2 and ctrlstrategy = '5' or (createorg.id in (100,101) and ctrlstrategy = '6')",
                "value cache.org = 101",
                "export: number=D01, displayproperty=name, disprops={\"displayProperty\": \"name\"}",
                "op delete: success", "value $option = {deleteOrg=101}",
                "showForm: bd_asstacttype status=ADDNEW show=MainNewTabPage params={createOrg=101}",
                "comboItems ctrlstrategy = [5:全局共享]", "value createorg = 101",
                "value cache.org = 100",
                "value cache.org = 0", "error: 请选择创建组织", "cancel: show bd_asstacttype");
    }

    @Test
    void dimensionNameIsTrimmedAndFieldsLockedByOrgAndReference() {
        // The expected lines disable the type fields and createorg, trim the name to 客户, lock
        // nearly every field, and finally re-enable the type fields.
        assertLog("acctbank/asstact-edit.txt",
                "enable false: valuetype,valuesource,assistanttype,ctrlstrategy", "enable false: createorg",
                "value name = 客户",
                "enable false: valuetype,valuesource,assistanttype,ctrlstrategy,number,name,filterdesc,displayproperty,createorg",
                "enable true: valuetype,valuesource,assistanttype,ctrlstrategy");
    }

    @Test
    void accountPickersLeaveOutTransferAndHiddenInternalAccounts() {
        // Pickers allow only accounts used by the org through the _U subquery plus the transfer
        // fragment; account 12 is excluded for org 100 but not for org 101.
        assertLog("acctbank/bank-filter.txt",
                "f7 payeracctbank filter: id in (SELECT fdataid FROM t_bd_accountbanks_U WHERE fuseorgid = 100) and "
                        + TRANSFER + "(100) and id not in (12)",
                "f7 payeracctbank rows: 11, 14",
                "f7 payeracctbank filter: id in (SELECT fdataid FROM t_bd_accountbanks_U WHERE fuseorgid = 101) and "
                        + TRANSFER + "(101)",
                "f7 payeracctbank rows: 13",
                "filter: id not in (12)",
                "filter: " + TRANSFER + "(100)", "row: id=12, number=A12",
                "f7 payeracctbank filter: id in (SELECT fdataid FROM t_bd_accountbanks_U WHERE fuseorgid in (100,101)) and "
                        + TRANSFER + "(100,101) and id not in (12)");
    }

    @Test
    void bankAndCurrencyPickersAndBankReturnedFromImport() {
        // Default currency choices are ids 1 and 3; the bank F7 filters type '0' with resin=false,
        // and imports set bank 5 and then 8.
        assertLog("acctbank/bank-f7.txt",
                "f7 defaultcurrency filter: id in (1,3)", "f7 bank filter: finorgtype.type in '0'",
                "f7 bank params: {resin=false}", "f7 bank rows: 5, 8", "value bank = 5", "value bank = 8");
    }

    @Test
    void accountFormDefaultsCurrenciesAndSave() {
        // Each currency choice sets the default and manage currency together, and ismulcurrency
        // flips when the default-currency field is hidden.
        List<String> log = assertLog("acctbank/bank-edit.txt",
                "value finorgtype = 0",
                "visible true: defaultcurrency", "comboItems bankinterface = [ICBC#V2:ICBC  V2]", "enable false: attachmentpanelap",
                "value defaultcurrency = 2", "value managecurrency = 2", "value ismulcurrency = true",
                "visible false: defaultcurrency", "value defaultcurrency = 3", "value managecurrency = 3", "value ismulcurrency = false",
                "op save: success", "updateView: defaultcurrency", "updateView: currency", "op save: success");
        // The open date must default to today, so the check compares against LocalDate.now().
        assertTrue(log.stream().anyMatch(l -> l.startsWith("value opendate = " + LocalDate.now())));
        // The last log line must be the second successful save.
        assertTrue(log.get(log.size() - 1).equals("op save: success"));
    }

    @Test
    void newKindClearsBankAndLeavingVirtualDropsItsData() {
        // Switching kind removes the virtual attachment, clears bank and resets acctstyle to
        // normal; leaving virtual also empties virtualacct.
        assertLog("acctbank/bank-kind.txt",
                "attachment virtual_attachmentap remove: att1", "value bank = null", "value acctstyle = normal",
                "value virtualacct = []", "value bank = null", "value acctstyle = normal");
    }
}
