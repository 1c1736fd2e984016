/*
 * Helpers of the maintenance (MRO) bills.
 */
package kd.mmc.pom.common.mro.utils;

import java.util.ArrayList;
import java.util.List;

public class MROToolUtils {
    /**
     * The ids in the comma-separated text of a bill's "orderids" field, trimmed, blanks left out,
     * in their order; null or blank text gives an empty list.
     */
    public static List<String> getBillnoList(String orderids) {
        List<String> billnoList = new ArrayList<>();
        if (orderids == null) {
            return billnoList;
        }
        for (String orderid : orderids.split(",")) {
            if (!orderid.trim().isEmpty()) {
                billnoList.add(orderid.trim());
            }
        }
        return billnoList;
    }
}
