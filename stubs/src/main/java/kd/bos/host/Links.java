/*
 * Stand-in of the host platform (not its real code): the link rows a bill holds, in its
 * "billhead_lk" collection and in the "<entry>_lk" collection of each entry row.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Links {
    private Links() {
    }

    public static List<DynamicObject> of(DynamicObject bill) {
        List<DynamicObject> links = new ArrayList<>();
        collect(bill, links);
        return links;
    }

    private static void collect(DynamicObject object, List<DynamicObject> links) {
        for (Map.Entry<String, Object> entry : object.values().entrySet()) {
            if (entry.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) entry.getValue();
                if (entry.getKey().endsWith("_lk")) {
                    links.addAll(rows);
                } else {
                    rows.forEach(row -> collect(row, links));
                }
            }
        }
    }
}
