/*
 * Small replacement of the sister module (kd.bd.mpdm), not its real code: maps an entity name to
 * the entity of another kind in the same family. Kinds: 0 = order, 1 = component list,
 * 2 = process plan. Only the families the module's files name are known.
 */
package kd.bd.mpdm.common.stockchange.utils;

public class EntityNameUtils {
    /** Production orders, and simple outsourcing purchase orders (which have no process plan). */
    private static final String[][] FAMILIES = {
        {"pom_mftorder", "pom_mftstock", "sfc_manftech"},
        {"pm_om_purorderbill", "om_componentlist", null},
    };

    public static String getEntityName(int fromKind, int toKind, String entityName) {
        for (String[] family : FAMILIES) {
            if (entityName != null && entityName.equals(family[fromKind]) && family[toKind] != null) {
                return family[toKind];
            }
        }
        throw new IllegalArgumentException(String.format("no entity of kind %d for %s (kind %d)", toKind, entityName, fromKind));
    }
}
