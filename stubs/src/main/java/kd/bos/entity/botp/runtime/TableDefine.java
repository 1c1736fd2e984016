/*
 * Stand-in of the host platform (not its real code): the main table of an entity. Table ids are
 * handed out per entity name, in the order names are first asked for.
 */
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public class TableDefine {
    private static final Map<String, TableDefine> BY_ENTITY = new LinkedHashMap<>();
    private static final Map<Long, TableDefine> BY_ID = new LinkedHashMap<>();

    private final Long tableId;
    private final String entityNumber;

    private TableDefine(Long tableId, String entityNumber) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
    }

    /** Host side: the main table of the entity. */
    public static synchronized TableDefine of(String entityNumber) {
        return BY_ENTITY.computeIfAbsent(entityNumber, name -> {
            TableDefine table = new TableDefine((long) BY_ENTITY.size() + 1, name);
            BY_ID.put(table.tableId, table);
            return table;
        });
    }

    /** Host side: the table with this id, or null. */
    public static synchronized TableDefine byId(Long tableId) {
        return BY_ID.get(tableId);
    }

    public Long getTableId() {
        return tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
