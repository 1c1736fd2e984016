/*
 * Small replacement of the sister module's enum (not its real code): the plan status of a
 * manufacturing-order row; plan-confirmed is "B".
 */
package kd.bd.mpdm.common.mftorder.enums;

public enum ManuBillPlanStatusEnum {
    PLANSURE("B");

    private final String value;

    ManuBillPlanStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
