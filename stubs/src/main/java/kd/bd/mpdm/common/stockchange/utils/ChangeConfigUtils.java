/*
 * Small replacement of the sister module's helper (not its real code): the change configuration.
 * It is kept as records of "mpdm_changeconfig": {entity, entrykey, entryentity: [{fieldkey}]},
 * one per entity and entry, naming the entry fields that a change may carry. With no such record
 * a change carries no entry field.
 */
package kd.bd.mpdm.common.stockchange.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ChangeConfigUtils {
    /** The plain property names (no entry prefix) of the configured entry fields. */
    public static Set<String> getAllEntryFields(String entity, String entryKey) {
        Set<String> fields = new LinkedHashSet<>();
        QFilter filter = new QFilter("entity", "=", entity).and("entrykey", "=", entryKey);
        for (DynamicObject row : QueryServiceHelper.query("mpdm_changeconfig", "entryentity.fieldkey", filter.toArray())) {
            String field = row.getString("entryentity.fieldkey");
            if (field != null && !field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        return fields;
    }
}
