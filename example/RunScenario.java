/*
 * The host's part, for trying the module from the command line: loads a scenario file into the
 * in-memory store, runs one operation or one conversion on it, and prints as JSON the result, the
 * option variables after the run, the journal of calls to outside services and the records of
 * every entity the run wrote (with the operated bills themselves when the scenario gave them
 * whole, and the target bills of a conversion, which a push does not save).
 *
 * Scenario: {"data": {entity: [records]}, then either "operate": {"entity", "operation", "ids":
 * [...] or "bills": [records], "option": {name: value}} or "push": {"rule", "source", "target",
 * "entryKey", "selected": [[billId, entryId or null], ...], "option": {name: value}}}
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Journal;
import kd.bos.host.Json;
import kd.bos.host.Store;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Each run prints one JSON object to standard output; a failed push is printed as a result with
 * success false, while an exception from loading or from the operate path ends the program without
 * output.
 */
public class RunScenario {
    public static void main(String[] args) throws Exception {
        // The scenario path is the first argument. Feature.OrderedField keeps the JSON key order,
        // so "option" variables are set and printed in the order the file lists them.
        JSONObject scenario = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8), Feature.OrderedField);
        Json.load(scenario.getJSONObject("data"));
        // Cleared after the data is loaded, so records() lists only the entities written from here
        // on by the operation or push.
        Store.written().clear();
        Map<String, Object> out = new LinkedHashMap<>();
        // The push branch prints its own output and returns, so the operate part below runs only
        // for scenarios without "push".
        if (scenario.containsKey("push")) {
            push(scenario.getJSONObject("push"), out);
            return;
        }
        JSONObject operate = scenario.getJSONObject("operate");
        String entity = operate.getString("entity");
        // The option is created before the call so that variables the operation sets can be
        // printed after it returns.
        OperateOption option = option(operate.getJSONObject("option"));
        OperationResult result;
        // Stays null when the scenario gives "ids", and print then leaves the "bills" key out.
        DynamicObject[] bills = null;
        if (operate.containsKey("bills")) {
            // Each record becomes a DynamicObject of the entity's main type, so the operation gets
            // whole bills rather than ids.
            bills = operate.getJSONArray("bills").stream()
                    .map(bill -> Json.toObject(MainEntityType.of(entity), (JSONObject) bill)).toArray(DynamicObject[]::new);
            result = OperationServiceHelper.executeOperate(operate.getString("operation"), entity, bills, option);
        } else {
            result = OperationServiceHelper.executeOperate(operate.getString("operation"), entity, operate.getJSONArray("ids").toArray(), option);
        }
        out.put("result", result(result));
        out.put("option", option.getVariables());
        // The given bills are printed after the operation has run on them.
        print(out, bills == null ? null : Json.plain(bills));
    }

    private static void push(JSONObject push, Map<String, Object> out) {
        PushArgs args = new PushArgs();
        args.setRuleId(push.getString("rule"));
        args.setSourceEntityNumber(push.getString("source"));
        args.setTargetEntityNumber(push.getString("target"));
        List<ListSelectedRow> rows = new ArrayList<>();
        for (Object item : push.getJSONArray("selected")) {
            List<?> pair = (List<?>) item;
            // The first element is the bill id; casting to Number accepts whichever integer type
            // the JSON parser produced.
            ListSelectedRow row = new ListSelectedRow(((Number) pair.get(0)).longValue());
            // An entry is selected only when the pair has a non-null second element: [5] and [5,
            // null] select bill 5 as a whole, [5, 12] selects its entry 12 under the shared
            // "entryKey".
            if (pair.size() > 1 && pair.get(1) != null) {
                row.setEntryEntityKey(push.getString("entryKey"));
                row.setEntryPrimaryKeyValue(((Number) pair.get(1)).longValue());
            }
            rows.add(row);
        }
        args.setSelectedRows(rows);
        OperateOption option = option(push.getJSONObject("option"));
        // The custom params get the variables already turned into strings by option(); the
        // "option" printed later is read from the option object, not from these params.
        args.getCustomParams().putAll(option.getVariables());
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            ConvertOperationResult converted = ConvertServiceHelper.push(args);
            result.put("success", converted.isSuccess());
            result.put("message", converted.getMessage());
            List<Object> reports = new ArrayList<>();
            for (SourceBillReport report : converted.getBillReports()) {
                reports.add(report.toString());
            }
            result.put("reports", reports);
            out.put("result", result);
            out.put("option", option.getVariables());
            print(out, Json.plain(converted.getTargets()));
        } catch (RuntimeException ex) {
            result.put("success", false);
            result.put("exception", ex.getMessage());
            out.put("result", result);
            out.put("option", option.getVariables());
            print(out, null);
        }
    }

    /**
     * Journal, records and bills are added last, so in the output they follow "result" and
     * "option"; WriteMapNullValue keeps null values such as a missing message as explicit nulls.
     */
    private static void print(Map<String, Object> out, Object bills) {
        out.put("journal", Journal.entries());
        out.put("records", records());
        if (bills != null) {
            out.put("bills", bills);
        }
        System.out.println(JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
    }

    /**
     * Every value is stored through String.valueOf, so 3 becomes "3" and true becomes "true"; a
     * missing "option" gives an option with no variables.
     */
    private static OperateOption option(JSONObject variables) {
        OperateOption option = OperateOption.create();
        if (variables != null) {
            variables.forEach((name, value) -> option.setVariableValue(name, String.valueOf(value)));
        }
        return option;
    }

    /**
     * Errors include validation messages as well as operation errors, each with its primary key;
     * with none, "errors" is an empty list.
     */
    private static Map<String, Object> result(OperationResult result) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", result.isSuccess());
        out.put("successPkIds", Json.plain(result.getSuccessPkIds()));
        out.put("message", result.getMessage());
        List<Object> errors = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("pk", Json.plain(info.getPkValue()));
            error.put("message", info.getMessage());
            errors.add(error);
        }
        out.put("errors", errors);
        return out;
    }

    /**
     * One key per entity in Store.written(), in the order that collection yields them.
     */
    private static Map<String, Object> records() {
        Map<String, Object> records = new LinkedHashMap<>();
        for (String entity : Store.written()) {
            records.put(entity, Json.plain(Store.records(entity)));
        }
        return records;
    }
}
