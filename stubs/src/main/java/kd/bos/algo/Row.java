// Stand-in for the host's Row: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);

    Object get(int index);

    String getString(String field);

    String getString(int index);

    Long getLong(String field);

    Long getLong(int index);

    Integer getInteger(String field);

    Integer getInteger(int index);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);

    Boolean getBoolean(String field);
}
