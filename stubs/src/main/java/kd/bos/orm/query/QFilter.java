/*
 * Stand-in of the host platform (not its real code): a condition "field op value" ("=", "!=",
 * "in"), with further conditions ANDed to it. The in-memory query (kd.bos.host.Query) evaluates it.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Host side: the field path. */
    public String getProperty() {
        return property;
    }

    /** Host side: the comparison. */
    public String getCP() {
        return cp;
    }

    /** Host side: the value compared with. */
    public Object getValue() {
        return value;
    }

    /** Host side: the conditions ANDed to this one. */
    public List<QFilter> getAnds() {
        return ands;
    }
}
