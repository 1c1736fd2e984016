/*
 * Checks that every material on a restructuring bill which uses auxiliary properties has a
 * non-blank value for each of its auxiliary properties marked isaffectplan. The materials checked
 * are the before-restructure header material when restructurtype is "A", the after-restructure
 * header material, and the materials of every return, scrap and requisition entry row. A first
 * pass collects the required auxiliary property ids per material. One query on bd_auxproperty then
 * maps those ids to flexfield keys and display names, and a second pass parses each row's
 * auxiliary value and reports every missing key. Problems are added as error messages on the bill,
 * not thrown.
 */
package kd.mmc.pom.opplugin.orderrestructure.val;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 改制单物料及组件分录的辅助属性必录校验
 */
public class OrderRestructAuxpropertyAndBomVal extends AbstractValidator {

    @Override
    public void validate() {
        // Material id to the flexfield keys it must have; filled only after the query, from
        // materialCheckAuxIdMap.
        Map<Long, Set<String>> materialCheckAuxFieldMap = new HashMap<>(16);
        // Material id to the ids of its isaffectplan auxiliary properties, filled by prePackge
        // during the first pass.
        Map<Long, Set<Long>> materialCheckAuxIdMap = new HashMap<>(16);
        // Union of all those ids, so a single query covers every bill.
        Set<Long> auxptyIdSet = new HashSet<>(16);
        // Flexfield key to auxiliary property name, used only to name the missing property in
        // error messages.
        Map<String, String> auxKVMap = new HashMap<>(16);

        // First pass: collects requirements for every material the second pass will check, reading
        // the same fields.
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject orderRestructBill = dataEntities[i].getDataEntity();
            String restructurtype = orderRestructBill.getString("restructurtype");
            // 改制类型为A时同时处理改制前物料
            if (StringUtils.equals("A", restructurtype)) {
                DynamicObject mftmaterial = orderRestructBill.getDynamicObject("pbmftmaterial");
                DynamicObject bdmaterial = orderRestructBill.getDynamicObject("pbmaterial");
                prePackge(mftmaterial, bdmaterial, auxptyIdSet, materialCheckAuxIdMap);
            }
            // The after-restructure material is collected whatever the restructure type.
            DynamicObject mftmaterial = orderRestructBill.getDynamicObject("pamftmaterial");
            DynamicObject bdmaterial = orderRestructBill.getDynamicObject("pamaterial");
            prePackge(mftmaterial, bdmaterial, auxptyIdSet, materialCheckAuxIdMap);

            // Each entry row's material is collected the same way as the header, so entry
            // materials get their own requirements.
            DynamicObjectCollection retStocks = orderRestructBill.getDynamicObjectCollection("retstockentry");
            for (DynamicObject retStock : retStocks) {
                DynamicObject retmftmaterial = retStock.getDynamicObject("retmftmaterial");
                DynamicObject retbdmaterial = retStock.getDynamicObject("retmaterial");
                prePackge(retmftmaterial, retbdmaterial, auxptyIdSet, materialCheckAuxIdMap);
            }
            DynamicObjectCollection scrapStocks = orderRestructBill.getDynamicObjectCollection("scrapstockentry");
            for (DynamicObject scrapStock : scrapStocks) {
                DynamicObject scrapmftmaterial = scrapStock.getDynamicObject("scrapmftmaterial");
                DynamicObject scrapbdmaterial = scrapStock.getDynamicObject("scrapmaterial");
                prePackge(scrapmftmaterial, scrapbdmaterial, auxptyIdSet, materialCheckAuxIdMap);
            }
            DynamicObjectCollection mrqStocks = orderRestructBill.getDynamicObjectCollection("mrqstockentry");
            for (DynamicObject mrqStock : mrqStocks) {
                DynamicObject mrqmftmaterial = mrqStock.getDynamicObject("mrqmftmaterial");
                DynamicObject mrqbdmaterial = mrqStock.getDynamicObject("mrqmaterial");
                prePackge(mrqmftmaterial, mrqbdmaterial, auxptyIdSet, materialCheckAuxIdMap);
            }
        }
        // 根据辅助属性id查询得到辅助属性编码
        if (CollectionUtils.isNotEmpty(auxptyIdSet)) {
            // Skipped when no material has such properties; materialCheckAuxFieldMap then stays
            // empty and the second pass reports nothing.
            Map<Long, String> auxMap = new HashMap<>(16);
            // One query for all ids instead of one per material.
            QFilter qFilter = new QFilter("id", "in", auxptyIdSet);
            try (DataSet ds = QueryServiceHelper.queryDataSet("bd_auxproperty", "bd_auxproperty", "id,flexfield,name",
                new QFilter[] {qFilter}, "")) {
                for (Row row : ds) {
                    auxMap.put(row.getLong("id"), row.getString("flexfield"));
                    auxKVMap.put(row.getString("flexfield"), row.getString("name"));
                }
            }
            // Example: material 100 with ids {7, 9}, where row 7 has flexfield f1 and row 9 has
            // f2, becomes 100 -> {f1, f2}.
            for (Map.Entry<Long, Set<Long>> entry : materialCheckAuxIdMap.entrySet()) {
                Set<Long> auxIdsInMap = entry.getValue();
                Set<String> auxFieldsTemp = new HashSet<>(16);
                for (Long auxId : auxIdsInMap) {
                    auxFieldsTemp.add(auxMap.get(auxId));
                }
                materialCheckAuxFieldMap.put(entry.getKey(), auxFieldsTemp);
            }
        }

        // Second pass: index i ties each message to dataEntities[i], the bill being checked.
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject restructBill = dataEntities[i].getDataEntity();
            String restructurtype = restructBill.getString("restructurtype");
            if (StringUtils.equals("A", restructurtype)) {
                DynamicObject mftmaterial = restructBill.getDynamicObject("pbmftmaterial");
                DynamicObject bdmaterial = restructBill.getDynamicObject("pbmaterial");
                DynamicObject auxproperty = restructBill.getDynamicObject("pbauxproperty");
                DynamicObject bomDyn = restructBill.getDynamicObject("pbbom");
                checkBomAndAuxproperty(mftmaterial, bdmaterial, auxproperty, bomDyn, materialCheckAuxFieldMap, i, auxKVMap,
                    ResManager.loadKDString("改制前", "OrderRestructAuxpropertyAndBomVal_5", "mmc-pom-opplugin", new Object[0]));
            }
            DynamicObject mftmaterial = restructBill.getDynamicObject("pamftmaterial");
            DynamicObject bdmaterial = restructBill.getDynamicObject("pamaterial");
            DynamicObject auxproperty = restructBill.getDynamicObject("paauxproperty");
            DynamicObject bomDyn = restructBill.getDynamicObject("pabom");
            checkBomAndAuxproperty(mftmaterial, bdmaterial, auxproperty, bomDyn, materialCheckAuxFieldMap, i, auxKVMap,
                ResManager.loadKDString("改制后", "OrderRestructAuxpropertyAndBomVal_6", "mmc-pom-opplugin", new Object[0]));

            DynamicObjectCollection retStocks = restructBill.getDynamicObjectCollection("retstockentry");
            for (DynamicObject retStock : retStocks) {
                DynamicObject retmftmaterial = retStock.getDynamicObject("retmftmaterial");
                DynamicObject retbdmaterial = retStock.getDynamicObject("retmaterial");
                DynamicObject retauxproperty = retStock.getDynamicObject("retauxpropertyid");
                // The prefix names the entry row by its seq, so a message points at, say, return
                // row 3 rather than just the bill.
                String preFix = String.format(
                    ResManager.loadKDString("组件退料明细第%1$s行", "OrderRestructAuxpropertyAndBomVal_4", "mmc-pom-opplugin", new Object[0]),
                    retStock.getString("seq"));
                checkBomAndAuxproperty(retmftmaterial, retbdmaterial, retauxproperty, bomDyn, materialCheckAuxFieldMap, i, auxKVMap, preFix);
            }
            DynamicObjectCollection scrapStocks = restructBill.getDynamicObjectCollection("scrapstockentry");
            for (DynamicObject scrapStock : scrapStocks) {
                DynamicObject scrapmftmaterial = scrapStock.getDynamicObject("scrapmftmaterial");
                DynamicObject scrapbdmaterial = scrapStock.getDynamicObject("scrapmaterial");
                DynamicObject scrapauxproperty = scrapStock.getDynamicObject("scrapauxpropertyid");
                String preFix = String.format(
                    ResManager.loadKDString("组件报废明细第%1$s行", "OrderRestructAuxpropertyAndBomVal_7", "mmc-pom-opplugin", new Object[0]),
                    scrapStock.getString("seq"));
                checkBomAndAuxproperty(scrapmftmaterial, scrapbdmaterial, scrapauxproperty, bomDyn, materialCheckAuxFieldMap, i, auxKVMap, preFix);
            }
            DynamicObjectCollection mrqStocks = restructBill.getDynamicObjectCollection("mrqstockentry");
            for (DynamicObject mrqStock : mrqStocks) {
                DynamicObject mrqbdmaterial = mrqStock.getDynamicObject("mrqmaterial");
                DynamicObject mrqmftmaterial = mrqStock.getDynamicObject("mrqmftmaterial");
                DynamicObject mrqauxproperty = mrqStock.getDynamicObject("mrqauxpropertyid");
                String preFix = String.format(
                    ResManager.loadKDString("组件领料明细第%1$s行", "OrderRestructAuxpropertyAndBomVal_8", "mmc-pom-opplugin", new Object[0]),
                    mrqStock.getString("seq"));
                checkBomAndAuxproperty(mrqmftmaterial, mrqbdmaterial, mrqauxproperty, bomDyn, materialCheckAuxFieldMap, i, auxKVMap, preFix);
            }
        }

    }

    /**
     * Records the isaffectplan auxiliary property ids of one material in both the per-material map
     * and the shared id set. A null material or one without isuseauxpty adds nothing, while a
     * material with no qualifying entries gets an empty set and so has no requirements.
     */
    private void prePackge(DynamicObject mftmaterial, DynamicObject bdmaterial, Set<Long> auxptyIdSet, Map<Long, Set<Long>> materialCheckAuxIdMap) {
        if (bdmaterial != null) {
            boolean isuseauxpty = bdmaterial.getBoolean("isuseauxpty");
            if (isuseauxpty) {
                Set<Long> auxptyIds = new HashSet<Long>(16);
                DynamicObjectCollection auxptyentrys = bdmaterial.getDynamicObjectCollection("auxptyentry");
                for (DynamicObject auxptyentry : auxptyentrys) {
                    // Only properties that affect planning become required; entries with a null
                    // auxpty are skipped.
                    if (auxptyentry.getBoolean("isaffectplan")) {
                        DynamicObject auxpty = auxptyentry.getDynamicObject("auxpty");
                        if (null != auxpty) {
                            Long auxptyId = auxpty.getLong("id");
                            auxptyIds.add(auxptyId);
                            auxptyIdSet.add(auxptyId);
                        }
                    }
                }
                // Requirements depend only on the material, so when the same material appears on
                // several rows the put simply stores an equal set again.
                materialCheckAuxIdMap.put(bdmaterial.getLong("id"), auxptyIds);
            }
        }

    }

    /**
     * 校验启用辅助属性的物料是否已录入必录的辅助属性
     */
    private void checkBomAndAuxproperty(DynamicObject mftmaterial, DynamicObject bdmaterial, DynamicObject auxproperty, DynamicObject bomDyn,
        Map<Long, Set<String>> materialCheckAuxFieldMap, int billIndex, Map<String, String> auxKVMap, String preFix) {
        if (bdmaterial != null) {
            boolean isuseauxpty = bdmaterial.getBoolean("isuseauxpty");
            if (isuseauxpty) {
                Map<String, String> mapInOrderBillEntry = new HashMap<String, String>(16);
                // With no auxiliary value the map stays empty, so every required key of the
                // material is reported as missing.
                if (null != auxproperty) {
                    // The stored value is JSON text mapping flexfield keys to values; {"f1":"red"}
                    // against required {f1, f2} reports only f2, named through auxKVMap.
                    String auxValueInOrderBillEntry = auxproperty.get("value").toString();
                    mapInOrderBillEntry =
                        JSONObject.parseObject(auxValueInOrderBillEntry, new TypeReference<Map<String, String>>() {}, new Feature[0]);
                }
                // Null when the material was never collected, for example when no material at all
                // had isaffectplan properties; then nothing is checked.
                Set<String> compareSet = materialCheckAuxFieldMap.get(bdmaterial.getLong("id"));
                if (null != compareSet) {
                    for (String compareStr : compareSet) {
                        // isBlank treats a missing key, an empty value and whitespace alike, so
                        // each raises one message per missing key.
                        if (StringUtils.isBlank(mapInOrderBillEntry.get(compareStr))) {
                            addErrorMessage(dataEntities[billIndex], String.format(ResManager.loadKDString("%1$s辅助属性（%2$s）必录，请录入辅助属性。",
                                "OrderRestructAuxpropertyAndBomVal_2", "mmc-pom-opplugin", new Object[0]), preFix, auxKVMap.get(compareStr)));
                        }
                    }
                }
            }
        }

    }
}
