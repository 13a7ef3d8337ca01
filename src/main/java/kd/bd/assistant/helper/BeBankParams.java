/*
 * Carries, as final fields set once, the values one downloaded bank branch is stored with in
 * bd_bebank.
 */
package kd.bd.assistant.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The values one downloaded bank branch is stored in bd_bebank with.
 */
public class BeBankParams {
    public final String unionNumber;
    public final String name;
    public final String bankCateName;
    public final String provinceStr;
    public final String municipality;
    public final String provinceTxt;
    public final String cityTxt;
    public final DynamicObject countryObj;
    public final long userId;
    public final Date currTime;
    public final String isOverDue;
    public final Date endLifeCycle;

    /**
     * Assigns the arguments in field order without checking them, so nulls are stored as given.
     */
    public BeBankParams(String unionNumber, String name, String bankCateName, String provinceStr, String municipality,
            String provinceTxt, String cityTxt, DynamicObject countryObj, long userId, Date currTime, String isOverDue,
            Date endLifeCycle) {
        this.unionNumber = unionNumber;
        this.name = name;
        this.bankCateName = bankCateName;
        this.provinceStr = provinceStr;
        this.municipality = municipality;
        this.provinceTxt = provinceTxt;
        this.cityTxt = cityTxt;
        this.countryObj = countryObj;
        this.userId = userId;
        this.currTime = currTime;
        this.isOverDue = isOverDue;
        this.endLifeCycle = endLifeCycle;
    }
}
