/*
 * Builds test scenarios on the in-memory store. load clears the store and journal, then fills them
 * from JSON. bill turns a JSON record into an object of the named entity without saving it. option
 * builds an OperateOption from alternating name and value strings. push runs a conversion rule on
 * chosen entry rows and hands it the option variables, and errors flattens an operation result
 * into text so that a test can compare it with "".
 */
package kd.mmc.pom.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Journal;
import kd.bos.host.Json;
import kd.bos.host.Store;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/** Test helper: an empty store filled from scenario JSON, as the example runner does. */
public final class Scenario {
    private Scenario() {
    }

    public static void load(String data) {
        // Resetting both before loading keeps records left by earlier tests out of the scenario.
        Store.reset();
        Journal.reset();
        Json.load(json(data));
    }

    public static JSONObject json(String text) {
        // OrderedField keeps the JSON keys in the order they are written, so anything that
        // iterates the object sees them in document order.
        return JSON.parseObject(text, Feature.OrderedField);
    }

    public static DynamicObject bill(String entity, String record) {
        // The object is not stored; callers pass it to Store.save when the scenario needs it.
        return Json.toObject(MainEntityType.of(entity), json(record));
    }

    public static OperateOption option(String... nameValues) {
        OperateOption option = OperateOption.create();
        // Names and values alternate, so the array needs an even length: with an odd count,
        // nameValues[i + 1] runs past the end. An empty call gives an option with no variables.
        for (int i = 0; i < nameValues.length; i += 2) {
            option.setVariableValue(nameValues[i], nameValues[i + 1]);
        }
        return option;
    }

    /** Pushes the selected rows ({bill id, row id} pairs) of the source entry by the rule. */
    public static ConvertOperationResult push(String ruleId, String source, String entryKey, long[][] rows, OperateOption option) {
        PushArgs args = new PushArgs();
        args.setRuleId(ruleId);
        args.setSourceEntityNumber(source);
        java.util.List<ListSelectedRow> selected = new java.util.ArrayList<>();
        for (long[] row : rows) {
            // row[0] is the bill id and row[1] the entry row id; each pair becomes one selected
            // row of the entry named by entryKey.
            ListSelectedRow item = new ListSelectedRow(row[0]);
            item.setEntryEntityKey(entryKey);
            item.setEntryPrimaryKeyValue(row[1]);
            selected.add(item);
        }
        args.setSelectedRows(selected);
        // The option variables are copied into the custom params of the push, where the conversion
        // can read them.
        args.getCustomParams().putAll(option.getVariables());
        return ConvertServiceHelper.push(args);
    }

    public static String errors(OperationResult result) {
        StringBuilder text = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            // Each error or validation info becomes one "pk:message" line; a result with none
            // gives "".
            text.append(info.getPkValue()).append(':').append(info.getMessage()).append('\n');
        }
        return text.toString();
    }
}
