/*
 * Constants of the production-order bills. getEntryFields names the entry fields that a change
 * bill row writes back onto its source order row when the order is changed.
 */
package kd.mmc.pom.common.mftorder.consts;

public class ManuBillConsts {
    /**
     * 变更类型“修改”(B) 回写生产工单分录的字段。
     * The order row's unreported quantity is recomputed from qty, its co-products take the plan
     * times, and its task status is checked against inwarmin after the copy.
     */
    private static final String[] CHANGE_FIELDS = {"qty", "baseqty", "planbegintime", "planendtime", "inwarmin"};

    /** The entry fields of a change type ("b" = modify); an unknown type has none. */
    public static String[] getEntryFields(String changeType) {
        return "b".equalsIgnoreCase(changeType) ? CHANGE_FIELDS.clone() : new String[0];
    }
}
