package kd.bd.assistant.plugin.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Tells China (the mainland, whose addresses go by province and city) from the other countries of bd_country.
 */
public class CountryHelper {
    public static final String CHINA_NUMBER = "CN";

    public static boolean isChina(DynamicObject country) {
        // A null country is not China.
        return country != null && isChina(country.getString("number"));
    }

    public static boolean isChina(String countryNumber) {
        // Exact, case-sensitive match.
        return CHINA_NUMBER.equals(countryNumber);
    }

    /** Selects the China row of bd_country. */
    public static QFilter getChinaFilter() {
        return new QFilter("number", "=", CHINA_NUMBER);
    }
}
