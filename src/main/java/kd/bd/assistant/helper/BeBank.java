package kd.bd.assistant.helper;

import java.util.Date;

/**
 * One bank branch of the bank-branch download (new interface): union number, branch and bank name, province, city,
 * whether it is out of date and the end of its life cycle.
 */
public class BeBank {
    public String cnapNo;
    public String subBankName;
    public String bankName;
    public String province;
    public String city;
    /**
     * Kept as text, as received.
     */
    public String isOverTime;
    public Date endLifeCycle;
}
