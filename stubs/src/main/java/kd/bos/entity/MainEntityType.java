/*
 * Stand-in of the host platform (not its real code): the type of a bill or base-data entity.
 * One instance per entity name, shared by every object of that entity.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private MainEntityType(String name) {
        super(name);
    }

    /** Host side: the type of the named entity. */
    public static MainEntityType of(String name) {
        return TYPES.computeIfAbsent(name, MainEntityType::new);
    }
}
