/*
 * Stand-in of the host platform (not its real code): a push by a conversion rule of
 * metadata.json. One target bill is built per source bill from its selected rows (the whole bill
 * when no row is given): same-named header and entry fields are copied, the rule's "fields" map
 * sets target fields from source fields where the names differ ("entry.field" on either side
 * names an entry field, anything else a header field), and each target row gets the link fields
 * srcbillentity, srcbillid, srcbillentryid and a link row in "<entry>_lk" (sentity, sbillid, sid),
 * which the link tracker reads once the bill is saved. A rule with "sourceSubEntry" converts the
 * rows of that sub-entry under the selected rows instead of the rows themselves. The rule's
 * plug-ins then run. A bill or row that does not exist gives a failed report, not an exception.
 * Nothing is saved.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;

public final class Conversion {
    /** Fields a copy never takes over: they belong to the source bill or row itself. */
    private static final Set<String> OWN_FIELDS = Set.of("id", "seq", "billno", "billstatus");

    private Conversion() {
    }

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        JSONObject rules = Metadata.root().getJSONObject("rules");
        JSONObject rule = rules == null ? null : rules.getJSONObject(args.getRuleId());
        if (rule == null || !rule.getString("source").equals(args.getSourceEntityNumber())) {
            result.setMessage(String.format("conversion rule %s does not convert %s", args.getRuleId(), args.getSourceEntityNumber()));
            return result;
        }
        String source = rule.getString("source");
        String sourceEntry = rule.getString("sourceEntry");
        String sourceSubEntry = rule.getString("sourceSubEntry");
        String targetEntry = rule.getString("targetEntry");
        MainEntityType targetType = MainEntityType.of(rule.getString("target"));
        OperateOption option = OperateOption.create();
        args.getCustomParams().forEach(option::setVariableValue);
        List<AbstractConvertPlugIn> plugIns = new ArrayList<>();
        for (Object name : rule.getJSONArray("plugins") == null ? new ArrayList<>() : rule.getJSONArray("plugins")) {
            AbstractConvertPlugIn plugIn = Operations.create((String) name);
            plugIn.initialize(MainEntityType.of(source), targetType, option);
            plugIns.add(plugIn);
        }
        AfterBuildQueryParemeterEventArgs queryArgs = new AfterBuildQueryParemeterEventArgs();
        plugIns.forEach(plugIn -> plugIn.afterBuildQueryParemeter(queryArgs));

        Map<Object, Set<Object>> selection = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            Set<Object> rows = selection.computeIfAbsent(row.getPrimaryKeyValue(), pk -> new LinkedHashSet<>());
            if (row.getEntryPrimaryKeyValue() != null) {
                rows.add(row.getEntryPrimaryKeyValue());
            }
        }
        Map<String, Object> fieldMap = rule.getJSONObject("fields") == null ? new LinkedHashMap<>() : rule.getJSONObject("fields");
        ExtendedDataEntitySet targetSet = new ExtendedDataEntitySet(targetType.getName(), result.getTargets());
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        for (Map.Entry<Object, Set<Object>> selected : selection.entrySet()) {
            SourceBillReport report = new SourceBillReport(selected.getKey());
            result.getBillReports().add(report);
            DynamicObject bill = Store.load(source, selected.getKey());
            if (bill == null) {
                report.getFailMessages().add(String.format("%s %s does not exist.", source, selected.getKey()));
                continue;
            }
            List<DynamicObject> rows = new ArrayList<>();
            if (sourceEntry != null) {
                DynamicObjectCollection billRows = bill.getDynamicObjectCollection(sourceEntry);
                for (DynamicObject row : billRows) {
                    if (selected.getValue().isEmpty() || selected.getValue().contains(row.getPkValue())) {
                        rows.add(row);
                    }
                }
                for (Object rowId : selected.getValue()) {
                    report.getLinkEntityRowReports().add(new SourceRowReport(rowId));
                    if (billRows.stream().noneMatch(row -> Query.same(row.getPkValue(), rowId))) {
                        report.getFailMessages().add(String.format("%s %s has no %s row %s.", source, selected.getKey(), sourceEntry, rowId));
                    }
                }
                if (sourceSubEntry != null) {
                    List<DynamicObject> subRows = new ArrayList<>();
                    rows.forEach(row -> subRows.addAll(row.getDynamicObjectCollection(sourceSubEntry)));
                    rows = subRows;
                }
                if (rows.isEmpty()) {
                    continue;
                }
            }
            DynamicObject target = new DynamicObject(targetType);
            List<DynamicObject> flatRows = new ArrayList<>();
            copy(bill, target);
            if (rows.isEmpty()) {
                flatRows.add(flat(bill, null));
                link(target.getDynamicObjectCollection("billhead_lk"), source, bill, null);
            }
            for (DynamicObject row : rows) {
                DynamicObject flat = flat(bill, row);
                flatRows.add(flat);
                if (targetEntry == null) {
                    continue;
                }
                DynamicObject targetRow = target.getDynamicObjectCollection(targetEntry).addNew();
                copy(row, targetRow);
                map(fieldMap, targetEntry, sourceEntry, bill, row, targetRow, true);
                targetRow.set("srcbillentity", source);
                targetRow.set("srcbillid", bill.getPkValue());
                targetRow.set("srcbillentryid", row.getPkValue());
                link(targetRow.getDynamicObjectCollection(targetEntry + "_lk"), source, bill, row);
                targetSet.item(targetRow).setValue("ConvertSource", List.of(flat));
            }
            map(fieldMap, targetEntry, sourceEntry, bill, rows.isEmpty() ? null : rows.get(0), target, false);
            flatRows.get(0).values().keySet().forEach(key -> fldProperties.putIfAbsent(key, new DynamicProperty(key)));
            result.getTargets().add(target);
            targetSet.item(target).setValue("ConvertSource", flatRows);
        }
        plugIns.forEach(plugIn -> plugIn.afterFieldMapping(new AfterFieldMappingEventArgs(targetSet)));
        plugIns.forEach(plugIn -> plugIn.afterConvert(new AfterConvertEventArgs(targetSet, fldProperties)));
        return result;
    }

    /** Copies the plain values and references of a source bill or row; entries are not copied. */
    private static void copy(DynamicObject from, DynamicObject to) {
        from.values().forEach((key, value) -> {
            if (!OWN_FIELDS.contains(key) && !(value instanceof DynamicObjectCollection)) {
                to.set(key, own(value));
            }
        });
    }

    /**
     * Applies the rule's map to a target row (targetField "entry.field") or to the target header:
     * each target field takes the source field, read on the source row when it names the source
     * entry ("entry.field") and on the source header otherwise.
     */
    private static void map(Map<String, Object> fieldMap, String targetEntry, String sourceEntry, DynamicObject bill, DynamicObject row,
            DynamicObject target, boolean forRow) {
        fieldMap.forEach((targetField, sourceField) -> {
            boolean rowField = targetEntry != null && targetField.startsWith(targetEntry + ".");
            if (rowField != forRow) {
                return;
            }
            String from = (String) sourceField;
            Object value = sourceEntry != null && from.startsWith(sourceEntry + ".")
                    ? (row == null ? null : row.get(from.substring(sourceEntry.length() + 1))) : bill.get(from);
            target.set(rowField ? targetField.substring(targetEntry.length() + 1) : targetField, own(value));
        });
    }

    /** A reference of the target's own, so that changing it leaves the source untouched. */
    private static Object own(Object value) {
        return value instanceof DynamicObject ? Store.copy((DynamicObject) value, false) : value;
    }

    /** The source values as one flat row: the header's, overlaid by the row's; references as ids. */
    private static DynamicObject flat(DynamicObject bill, DynamicObject row) {
        DynamicObject flat = new DynamicObject(new DynamicObjectType(bill.getDataEntityType().getName()));
        for (DynamicObject part : row == null ? List.of(bill) : List.of(bill, row)) {
            part.values().forEach((key, value) -> {
                if (!(value instanceof DynamicObjectCollection)) {
                    flat.values().put(key, Query.value(value));
                }
            });
        }
        return flat;
    }

    private static void link(DynamicObjectCollection links, String source, DynamicObject bill, DynamicObject row) {
        DynamicObject link = links.addNew();
        link.set("sentity", source);
        link.set("sbillid", bill.getPkValue());
        link.set("sid", row == null ? null : row.getPkValue());
    }
}
