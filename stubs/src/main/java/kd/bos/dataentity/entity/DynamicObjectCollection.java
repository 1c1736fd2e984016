/*
 * Stand-in of the host platform (not its real code): the rows of an entry, a list of
 * DynamicObject of the entry's row type.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType rowType;

    public DynamicObjectCollection() {
        this(new DynamicObjectType("row"));
    }

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    /** Appends a new blank row of the entry's type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }

    /** The number of rows. */
    public int getRowCount() {
        return size();
    }

    /** Host side: the type of the rows. */
    public DynamicObjectType getRowType() {
        return rowType;
    }
}
