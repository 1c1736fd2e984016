/*
 * Stand-in of the host platform (not its real code): direct data access on the in-memory store
 * (kd.bos.host.Store), without operation plug-ins.
 */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;
import kd.bos.id.ID;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** An empty object of the entity. */
    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(MainEntityType.of(entity));
    }

    /** A new id, unique across the store. */
    public long genLongId(String entity) {
        return ID.genLongId();
    }

    /** Inserts or replaces the object in the store; returns its pk. */
    public Object save(DynamicObject dataEntity) {
        Store.save(dataEntity);
        return dataEntity.getPkValue();
    }
}
