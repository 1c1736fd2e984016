/*
 * Stand-in of the host platform (not its real code): entity metadata. Types need no schema here
 * (see DynamicObjectType); table ids come from TableDefine.
 */
package kd.bos.entity;

import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return MainEntityType.of(entity);
    }

    public static TableDefine loadMainTableDefine(String entity) {
        return TableDefine.of(entity);
    }
}
