/*
 * Stand-in of the host platform (not its real code): the type of a bill or base-data entity.
 * One instance per entity name, shared by every object of that entity. The fields that
 * metadata.json declares for an entry of the entity are properties of its row type from the start.
 */
package kd.bos.entity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;

public class MainEntityType extends DynamicObjectType {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private MainEntityType(String name) {
        super(name);
        JSONObject declared = Metadata.entity(name);
        JSONObject entries = declared == null ? null : declared.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((entry, fields) -> ((List<?>) fields).forEach(field -> entryType(entry).meet((String) field)));
        }
    }

    /** Host side: the type of the named entity. */
    public static MainEntityType of(String name) {
        return TYPES.computeIfAbsent(name, MainEntityType::new);
    }

    /** The display name declared for the entity in metadata.json, or null. */
    public String getDisplayName() {
        JSONObject declared = Metadata.entity(getName());
        return declared == null ? null : declared.getString("name");
    }
}
