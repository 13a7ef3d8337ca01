/*
 * Each test runs one scripted scenario from the netbank folder through assertLog and lists the log
 * lines it expects. The expected lines cover field enabling and values, picker parameters, filters
 * and row counts, save results, combo items and thrown business exceptions. The tests share no
 * state and need no particular order.
 */
package kd.bd.assistant.plugin.basedata;

import static standin.Scripts.assertLog;

import org.junit.jupiter.api.Test;

/** Jobs OB24-OB36: net bank accounts, settlement types and staff bank cards. */
class NetBankSettlementStaffCardJobsTest {
    @Test
    void netBankAccountCompanyAndPickers() {
        // The company picker is limited to org ids 100 and 101. The bank account picker filters to
        // open accounts of company 101 and lists 13 rows. The account is then cleared and 11 rows
        // are listed. Once the company is empty, the account picker throws a KDBizException.
        assertLog("netbank/netbank-edit.txt",
                "enable true: company", "value company = 101",
                "f7 company params: {range=[100, 101]}",
                "f7 bankacct filter: isopenbank = true and company in (101)", "f7 bankacct rows: 13",
                "value bankacct = null", "f7 bankacct rows: 11",
                "value company = 100",
                "value company = null", "exception: KDBizException: 请先选择资金组织");
    }

    @Test
    void netBankListShowsAuthorizedFundOrgs() {
        assertLog("netbank/netbank-list.txt",
                "filter: company.id in (100,101)", "row: id=1, number=N1", "row: id=2, number=N2",
                "filter company.name: id in (100,101)", "f7 company.name filter: id in (100,101)", "filter number: ",
                "filter: company.id in (100,101)");
    }

    @Test
    void savedDefaultSettlementTypeIsTheOnlyDefault() {
        // The second save fails with the duplicate-code message. The rows logged after it are the
        // same as before, so JS02 stays the one row with isdefault=true.
        assertLog("netbank/settlement-default.txt", "op save: success",
                "row: number=JS01, isdefault=false", "row: number=JS02, isdefault=true",
                "op save: failed: 编码已存在。", "row: number=JS01, isdefault=false", "row: number=JS02, isdefault=true");
    }

    @Test
    void channelsFollowTheSettlementTypeAndDefaultFollowsChannels() {
        // An empty default combo appears between counter-only lists. When the settlement type
        // offers all three channels, both values are cleared. The default list then narrows from
        // two items to one as channels are picked, and the default value is reset again.
        assertLog("netbank/settlement-channel.txt",
                "comboItems paymentchannel = [counter:柜台]", "comboItems defaultpaymentchannel = [counter:柜台]",
                "comboItems paymentchannel = [counter:柜台]",
                "comboItems defaultpaymentchannel = []",
                "comboItems paymentchannel = [bei:银企直联, onlinebank:网上银行, counter:柜台]",
                "value paymentchannel = null", "value defaultpaymentchannel = null",
                "comboItems defaultpaymentchannel = [bei:银企直联, onlinebank:网上银行]",
                "comboItems defaultpaymentchannel = [bei:银企直联]", "value defaultpaymentchannel = null");
    }

    @Test
    void cardFollowsTheUserWithOneDefaultAndNamedRows() {
        // Example: the user's cards 6222001 and 6222002 start as [false, true]. After the grid is
        // updated they become [true, false], which keeps one default. An empty user resets id to 0
        // and empties the card list.
        assertLog("netbank/staffcard.txt",
                "exception: KDBizException: 请选择用户。",
                "value id = 7", "value dptname = 资金中心", "value position = 出纳",
                "value faccno = [6222001, 6222002]", "value fisdefault = [false, true]",
                "updateView: bankaccounts", "value fisdefault = [true, false]",
                "value faccusername = [张三, 张先生, 张三]",
                "value id = 0", "value dptname =  | ", "value faccno = []");
    }

    @Test
    void cardListMergesRowsAndReloadsWhenACardCloses() {
        // The list opens with row merging on. Closing a card that was opened by "new" triggers an
        // unfiltered refresh.
        assertLog("netbank/staffcard-list.txt",
                "value param.ismergerows = true", "op new: success", "close", "filter: none", "op refresh: success");
    }
}
