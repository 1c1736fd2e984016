/*
 * Small replacement of the sister module's enum (not its real code): the product type of a
 * manufacturing-order row; the main product is "C".
 */
package kd.bd.mpdm.common.mftorder.enums;

public enum ManuBillProductTypeEnum {
    MAIN("C");

    private final String value;

    ManuBillProductTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
