/*
 * Stand-in of the host platform (not its real code): the module's metadata, read from
 * metadata.json on the classpath: which plug-ins and validators run on which entity and
 * operation key, and under "entities" what an entity declares of itself (its display "name",
 * and under "entries" the fields of an entry's rows).
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public final class Metadata {
    private static JSONObject root;

    private Metadata() {
    }

    static synchronized JSONObject root() {
        if (root == null) {
            try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata.json")) {
                if (in == null) {
                    throw new IllegalStateException("metadata.json is not on the classpath");
                }
                root = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return root;
    }

    /** The class names bound under "plugins" or "validators" to the entity's operation. */
    public static List<String> bound(String entity, String operationKey, String kind) {
        JSONObject entityOps = root().getJSONObject("operations").getJSONObject(entity);
        JSONObject binding = entityOps == null ? null : entityOps.getJSONObject(operationKey);
        JSONArray names = binding == null ? null : binding.getJSONArray(kind);
        return names == null ? new ArrayList<>() : names.toJavaList(String.class);
    }

    /** What the entity declares of itself under "entities", or null. */
    public static JSONObject entity(String entity) {
        JSONObject entities = root().getJSONObject("entities");
        return entities == null ? null : entities.getJSONObject(entity);
    }
}
