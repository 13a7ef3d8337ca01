/*
 * Holds bank-account constants; the cashier bill set built with Set.of cannot be modified.
 */
package kd.bd.assistant.plugin.model;

import java.util.Collection;
import java.util.Set;

/**
 * 银行账户相关常量
 */
public class BankAccountModel {

    /**
     * 出纳单据：从这些单据打开银行账户时，排除收支组织为当前组织的账户
     */
    public static final Collection<String> CAS_FILTER_VIEW_ORG_BILL_ENTITY = Set.of("cas_paybill", "cas_recbill", "cas_transferbill");

    /**
     * Private, so the class only serves its constants.
     */
    private BankAccountModel() {
    }
}
