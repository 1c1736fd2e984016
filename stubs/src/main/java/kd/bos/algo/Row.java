/*
 * Stand-in of the host platform (not its real code): one row of a DataSet, read by column key
 * (the select item as written, or its alias). The typed getters give null for an empty value.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String key);

    String getString(String key);

    Long getLong(String key);

    BigDecimal getBigDecimal(String key);

    Boolean getBoolean(String key);

    Date getDate(String key);
}
