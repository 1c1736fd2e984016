package kd.mmc.pom.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Journal;
import kd.bos.host.Json;
import kd.bos.host.Store;

/** Test helper: an empty store filled from scenario JSON, as the example runner does. */
public final class Scenario {
    private Scenario() {
    }

    public static void load(String data) {
        Store.reset();
        Journal.reset();
        Json.load(json(data));
    }

    public static JSONObject json(String text) {
        return JSON.parseObject(text, Feature.OrderedField);
    }

    public static DynamicObject bill(String entity, String record) {
        return Json.toObject(MainEntityType.of(entity), json(record));
    }

    public static OperateOption option(String... nameValues) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < nameValues.length; i += 2) {
            option.setVariableValue(nameValues[i], nameValues[i + 1]);
        }
        return option;
    }

    public static String errors(OperationResult result) {
        StringBuilder text = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            text.append(info.getPkValue()).append(':').append(info.getMessage()).append('\n');
        }
        return text.toString();
    }
}
