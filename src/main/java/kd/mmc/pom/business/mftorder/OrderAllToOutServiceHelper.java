/*
 * Queries and the closing step of "whole order to outsourcing" (MftOrderAll2OutOp). Every result is
 * keyed by manufacturing-order entry id (Long) and is empty, never null, when nothing is found.
 * Downstream bills are found through the link records (the "_lk" rows a converted bill holds,
 * naming source entity, bill and row). The component list (pom_mftstock) and the process plan
 * (sfc_manftech) name their order entry in the header fields orderentryid and mftentryseq; order
 * entry ids are unique, so the order ids the caller also passes are not needed to find them.
 */
package kd.mmc.pom.business.mftorder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.time.DateUtils;

import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrderAllToOutServiceHelper {

    private static final String MFTORDER = "pom_mftorder";
    /** 组件清单领料：组件清单下推的生产领料单、生产补料单 */
    private static final Set<String> OUT_BILLS = Set.of("im_mdc_mftproorder", "im_mdc_mftfeedorder");
    /** 调拨单：代码中未出现其实体编码，这里取一个朴素的名称 */
    private static final String TRANSFER_BILL = "im_transferbill";
    /** 工序汇报单 */
    private static final String PROCESS_REPORT = "sfc_processreportbill";
    /**
     * 组件清单变更单、工序计划变更单：代码中未出现实体编码，仿 pom_xmftorder 取 x 前缀的名称；
     * 表头与被变更的组件清单、工序计划一样记着生产工单分录（orderentryid、mftentryseq）
     */
    private static final String XMFTSTOCK = "pom_xmftstock";
    private static final String XMANFTECH = "sfc_xmanftech";

    /**
     * 查询下游单据：分录ID -> 下游单据实体 -> 单据ID
     *
     * @param onlySelected true 时只取所选分录（entryIds）的下游单据，否则取订单全部分录的
     */
    public static Map<Long, Map<String, HashSet<Long>>> getTargetBills(boolean onlySelected, Set<Long> entryIds, Set<Long> orderIds) {
        Map<Long, Map<String, HashSet<Long>>> result = new HashMap<>();
        Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(MFTORDER, orderIds.toArray(new Long[0]));
        for (Map.Entry<String, HashSet<Long>> target : targets.entrySet()) {
            for (DynamicObject bill : BusinessDataServiceHelper.load(target.getValue().toArray(), EntityMetadataCache.getDataEntityType(target.getKey()))) {
                for (DynamicObject link : linkRows(bill)) {
                    Long entryId = link.getLong("sid");
                    if (MFTORDER.equals(link.getString("sentity")) && orderIds.contains(link.getLong("sbillid"))
                            && (!onlySelected || entryIds.contains(entryId))) {
                        result.computeIfAbsent(entryId, id -> new HashMap<>()).computeIfAbsent(target.getKey(), key -> new HashSet<>())
                                .add(bill.getLong("id"));
                    }
                }
            }
        }
        return result;
    }

    /** The link rows of a bill: its "billhead_lk" rows and the "<entry>_lk" rows of its entry rows. */
    private static List<DynamicObject> linkRows(DynamicObject object) {
        List<DynamicObject> links = new ArrayList<>();
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            Object value = object.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (property.getName().endsWith("_lk")) {
                        links.add(row);
                    } else {
                        links.addAll(linkRows(row));
                    }
                }
            }
        }
        return links;
    }

    /** 查询未审核单据：分录的下游单据中有单据状态不是已审核（C）的 */
    public static Map<Long, Boolean> transferUnAuditBills(Map<Long, Map<String, HashSet<Long>>> trackInfo) {
        Map<Long, Boolean> result = new HashMap<>();
        trackInfo.forEach((entryId, targets) -> targets.forEach((entity, billIds) -> {
            if (QueryServiceHelper.exists(entity, new QFilter[] {new QFilter("id", "in", billIds), new QFilter("billstatus", "!=", "C")})) {
                result.put(entryId, Boolean.TRUE);
            }
        }));
        return result;
    }

    /** 查询组件清单是否存在领料或调拨单：分录ID -> {exisOutBill, exisTransferBill} */
    public static Map<Long, Map<String, Boolean>> getExistsOutInv(Set<Long> entryIds, Set<Long> orderIds) {
        Map<Long, Map<String, Boolean>> result = new HashMap<>();
        downstreamEntities("pom_mftstock", "orderentryid", entryIds).forEach((entryId, entities) -> {
            Map<String, Boolean> exists = new HashMap<>();
            exists.put("exisOutBill", entities.stream().anyMatch(OUT_BILLS::contains));
            exists.put("exisTransferBill", entities.contains(TRANSFER_BILL));
            result.put(entryId, exists);
        });
        return result;
    }

    /** 判断工序计划是否存在完工汇报（由工序计划生成的工序汇报单） */
    public static Map<Long, Boolean> getExistsReport(Set<Long> entryIds, Set<Long> orderIds) {
        Map<Long, Boolean> result = new HashMap<>();
        downstreamEntities("sfc_manftech", "mftentryseq", entryIds).forEach((entryId, entities) -> result.put(entryId, entities.contains(PROCESS_REPORT)));
        return result;
    }

    /** The entities of the bills converted from the bills of entity whose entryField names one of the entries, per entry. */
    private static Map<Long, Set<String>> downstreamEntities(String entity, String entryField, Set<Long> entryIds) {
        Map<Long, Set<String>> result = new HashMap<>();
        for (DynamicObject bill : QueryServiceHelper.query(entity, "id," + entryField, new QFilter(entryField, "in", entryIds).toArray())) {
            Set<String> entities = BFTrackerServiceHelper.findTargetBills(entity, new Long[] {bill.getLong("id")}).keySet();
            result.computeIfAbsent(bill.getLong(entryField), id -> new HashSet<>()).addAll(entities);
        }
        return result;
    }

    /** 存在未审核组件清单变更单的分录ID */
    public static Set<Long> getOrderEntryIds4UnAuditXmftstock(Set<Long> entryIds, Set<Long> orderIds) {
        return unAuditChangeEntryIds(XMFTSTOCK, "orderentryid", entryIds);
    }

    /** 存在未审核工序计划变更单的分录ID */
    public static Set<Long> getOrderEntryIds4UnAuditXmanftech(Set<Long> entryIds, Set<Long> orderIds) {
        return unAuditChangeEntryIds(XMANFTECH, "mftentryseq", entryIds);
    }

    private static Set<Long> unAuditChangeEntryIds(String entity, String entryField, Set<Long> entryIds) {
        Set<Long> result = new HashSet<>();
        QFilter[] filters = {new QFilter(entryField, "in", entryIds), new QFilter("billstatus", "!=", "C")};
        for (DynamicObject bill : QueryServiceHelper.query(entity, entryField, filters)) {
            result.add(bill.getLong(entryField));
        }
        return result;
    }

    /**
     * 整单转委外时关闭生产订单：关闭转出的分录，即所选的主产品分录及 pid 指向它们的分录
     * （业务状态 C，关闭时间为当前时间，关闭记账日期为当天），并保存订单。
     */
    public static void closeSrcOrder(Set<Long> entryIds, DynamicObject[] orders) {
        Set<Long> mainIds = new HashSet<>();
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
                if (entryIds.contains(row.getLong("id")) && ManuBillProductTypeEnum.MAIN.getValue().equals(row.getString("producttype"))) {
                    mainIds.add(row.getLong("id"));
                }
            }
        }
        Date now = new Date();
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
                if (mainIds.contains(row.getLong("id")) || mainIds.contains(row.getLong("pid"))) {
                    row.set("bizstatus", "C");
                    row.set("closetime", now);
                    row.set("closebookdate", DateUtils.truncate(now, Calendar.DATE));
                }
            }
        }
        SaveServiceHelper.update(orders);
    }
}
