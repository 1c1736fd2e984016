/*
 * Stand-in of the host platform (not its real code). There is no schema file: a type knows the
 * keys its objects have met, which of them held entry collections (with the row type of each), and
 * which were first met holding text (text fields, which keep a number set into them as text).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final Set<String> keys = new LinkedHashSet<>();
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();
    private final Map<String, Boolean> textFields = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public synchronized DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        keys.forEach(key -> properties.add(new DynamicProperty(key)));
        return properties;
    }

    /** Host side: the row type of an entry of this type, created when first asked for. */
    public synchronized DynamicObjectType entryType(String entryKey) {
        keys.add(entryKey);
        return entryTypes.computeIfAbsent(entryKey, DynamicObjectType::new);
    }

    /** Host side: whether the key has held an entry collection on objects of this type. */
    public synchronized boolean isEntry(String key) {
        return entryTypes.containsKey(key);
    }

    /** Host side: notes a key met on an object of this type. */
    public synchronized void meet(String key) {
        keys.add(key);
    }

    /** Host side: the value as the key's field holds it: a number set into a text field becomes text. */
    public synchronized Object typed(String key, Object value) {
        if (value != null && !textFields.containsKey(key)) {
            textFields.put(key, value instanceof String);
        }
        return value instanceof Number && Boolean.TRUE.equals(textFields.get(key)) ? value.toString() : value;
    }

    /** Host side: whether an object of this type has met the key. */
    public synchronized boolean hasKey(String key) {
        return keys.contains(key);
    }

    @Override
    public String toString() {
        return name;
    }
}
