package kd.bd.assistant.plugin.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Finds the bank category (bd_bankcgsetting) of a bank branch: the category whose name the branch name holds (the
 * longest one), else the one whose number is the bank code of the union number (its first three digits).
 */
public class BankCateHelper {
    public static final String ENTITY_BANKCATE = "bd_bankcgsetting";
    private static final int BANK_CODE_LENGTH = 3;

    public static DynamicObject findBankCate(String bankName, String unionNumber) {
        // Reads every category on each call.
        DynamicObjectCollection cates = QueryServiceHelper.query(ENTITY_BANKCATE, "id, number, name", new QFilter[0]);
        Object found = null;
        int foundLength = 0;
        for (DynamicObject cate : cates) {
            String name = cate.getString("name");
            // The longest contained name wins: for the names "AB" and "ABC" in "ABCD branch",
            // "ABC" is chosen. Of equal lengths the first one read stays.
            if (bankName != null && name != null && !name.isEmpty() && bankName.contains(name) && name.length() > foundLength) {
                found = cate.get("id");
                foundLength = name.length();
            }
        }
        // Used only when no name matched. For example, union number "123456789012" gives bank code
        // "123".
        if (found == null && unionNumber != null && unionNumber.length() >= BANK_CODE_LENGTH) {
            String bankCode = unionNumber.substring(0, BANK_CODE_LENGTH);
            for (DynamicObject cate : cates) {
                if (bankCode.equals(cate.getString("number"))) {
                    found = cate.get("id");
                    break;
                }
            }
        }
        // The full category is loaded, or null when neither rule matched.
        return found == null ? null : BusinessDataServiceHelper.loadSingle(found, ENTITY_BANKCATE);
    }
}
