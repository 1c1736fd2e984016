/*
 * Small replacement of the sister module's bean (not its real code): a set-pick request, read from
 * JSON such as {"manuMode": true, "entryQty": {"1001": 4}}: the mode, and the number of sets asked
 * for per order entry id.
 */
package kd.bd.mpdm.common.mftorder.dto;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class PickPairDto {
    private boolean manuMode;
    private Map<String, BigDecimal> entryQty = new HashMap<>();

    public boolean isManuMode() {
        return manuMode;
    }

    public void setManuMode(boolean manuMode) {
        this.manuMode = manuMode;
    }

    public void setEntryQty(Map<String, BigDecimal> entryQty) {
        this.entryQty = entryQty;
    }

    /** The sets asked for the order entry; zero when it asks for none. */
    public BigDecimal getEntryQty(long orderEntryId) {
        return entryQty.getOrDefault(String.valueOf(orderEntryId), BigDecimal.ZERO);
    }
}
