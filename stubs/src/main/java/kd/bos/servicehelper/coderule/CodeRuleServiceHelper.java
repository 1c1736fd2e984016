/*
 * Stand-in of the host platform (not its real code): bill numbers from code rules kept as records
 * of "bos_coderule" in the store: {entity, prefix, length, serial}. The next number is the prefix
 * and the next serial, padded with zeros to length digits (4 when not given); the serial used is
 * written back. Without a rule for the entity the number is blank.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {
    public static String getNumber(String entity, DynamicObject bill, String orgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", new QFilter("entity", "=", entity).toArray());
        if (rule == null) {
            return "";
        }
        long serial = rule.getLong("serial") + 1;
        rule.set("serial", serial);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        int length = rule.getInt("length") > 0 ? rule.getInt("length") : 4;
        return (rule.getString("prefix") == null ? "" : rule.getString("prefix")) + String.format("%0" + length + "d", serial);
    }
}
