/*
 * Stand-in of the host platform (not its real code): a data entity handed to validators and
 * conversion plug-ins, with values the host attaches beside it ("ConvertSource": the source rows
 * behind a converted bill or row).
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final Map<String, Object> values = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    /** Host side: attaches a value. */
    public void setValue(String name, Object value) {
        values.put(name, value);
    }
}
