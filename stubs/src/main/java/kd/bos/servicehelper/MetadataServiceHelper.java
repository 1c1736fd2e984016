/*
 * Stand-in of the host platform (not its real code): entity metadata.
 */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return MainEntityType.of(entity);
    }
}
