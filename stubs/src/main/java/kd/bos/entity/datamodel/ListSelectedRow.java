/*
 * Stand-in of the host platform (not its real code): a selected bill, or one entry row of it.
 */
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private String entryEntityKey;
    private Object entryPrimaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public void setEntryEntityKey(String entryEntityKey) {
        this.entryEntityKey = entryEntityKey;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    /** Host side: the bill's pk. */
    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    /** Host side: the selected row's pk, or null for the whole bill. */
    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    @Override
    public String toString() {
        return entryEntityKey == null ? String.valueOf(primaryKeyValue) : primaryKeyValue + "/" + entryEntityKey + "/" + entryPrimaryKeyValue;
    }
}
