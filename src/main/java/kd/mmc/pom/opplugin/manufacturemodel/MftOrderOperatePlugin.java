/*
 * Maintains manufacturing-order entries through the stages of an operation. Before the transaction
 * executes, each entry's unreportqty is recomputed from qty, reportqty and repairqty. At the start
 * of the transaction, and only for pom_mftorder, entry ids that are stored in the database but no
 * longer on the submitted orders are collected, and their child orders are deleted in both
 * pom_mftorder and om_mftorder. After execution, entries that have a manuversion but lack a
 * workcenter or scheduler take these from the matching pdm_manuversion record. The hooks share no
 * instance state and each works only from the entities it receives.
 */
package kd.mmc.pom.opplugin.manufacturemodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pom.common.mftorder.utils.OrderGenChildOrderUtils;
import kd.mmc.pom.common.mftorder.utils.PomDyObjUtil;

import org.apache.commons.lang.StringUtils;

public class MftOrderOperatePlugin extends AbstractOperationServicePlugIn {
    /**
     * 操作中描述附加的字段
     *
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Requests the entry collection and the quantity, scheduler and work-center fields so they
        // are loaded on the data entities that the later hooks read and write.
        e.getFieldKeys().add("treeentryentity"); // 订单分录
        e.getFieldKeys().add("qty"); // 数量
        e.getFieldKeys().add("reportqty"); // 入库数量
        e.getFieldKeys().add("repairqty"); // 报废补偿数量
        e.getFieldKeys().add("unreportqty"); // 未入库数量
        e.getFieldKeys().add("scheduler"); // 排程人员
        e.getFieldKeys().add("workcenter"); // 工作中心
    }

    /**
     * 操作事务中发生操作执行前
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities(); // 订单Bill
        // A null or empty batch leaves every entry untouched.
        if (dataEntities == null || dataEntities.length < 1) {
            return;
        }

        BigDecimal unReportQty = BigDecimal.ZERO; // 未入库数量
        for (DynamicObject order : dataEntities) {
            DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity"); // 订单分录
            for (DynamicObject entry : entrys) {
                BigDecimal qty = entry.getBigDecimal("qty"); // 数量
                // A null reportqty or repairqty counts as zero. qty is read without this guard.
                BigDecimal reportQty = (entry.get("reportqty") == null) ? BigDecimal.ZERO : entry.getBigDecimal("reportqty"); // 入库数量
                BigDecimal repairQty = (entry.get("repairqty") == null) ? BigDecimal.ZERO : entry.getBigDecimal("repairqty"); // 报废补偿数量
                // Unreported quantity is qty minus reportqty plus repairqty, floored at zero on
                // the next line. For example, 10 - 7 + 2 gives 5, while 10 - 12 + 0 gives -2,
                // which is stored as 0.
                unReportQty = qty.subtract(reportQty).add(repairQty);
                unReportQty = (unReportQty.compareTo(BigDecimal.ZERO) < 0) ? BigDecimal.ZERO : unReportQty;
                entry.set("unreportqty", unReportQty);
            }
        }
    }

    /**
     * 操作事务中执行操作开始
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length < 1) {
            return;
        }

        //制造订单 ID集合
        Set<Object> idSet = new HashSet<>(dataEntities.length);
        //工序分录集合
        Set<Object> entryidSet = new HashSet<>(dataEntities.length * 3);
        //实体名称
        String eneityName = dataEntities[0].getDataEntityType().getName();
        // Gathers the ids of the submitted orders and of every entry they currently hold, to
        // compare against what is stored.
        for (DynamicObject order : dataEntities ) {
            idSet.add(order.getPkValue());
            DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entrys ) {
                entryidSet.add(entry.getPkValue());
            }
        }

        // Only pom_mftorder orders prune child orders. Any other entity name skips the deletion
        // entirely.
        if (StringUtils.equals("pom_mftorder", eneityName)) {
            /**
             * 将当前选择的主单，以及其工序分录不包含的工序，从子订单中删除。
             */
            Set<Object> deleteEntryids = getUnExistsEntryIDSet(idSet, entryidSet, eneityName);
            if (deleteEntryids.size() > 0) {
                // The same order ids and removed entry ids are applied first to this entity's
                // child orders and then to om_mftorder child orders. Nothing is deleted when no
                // entry was removed.
                OrderGenChildOrderUtils.batchDeleteChildOrder(eneityName, idSet, deleteEntryids);
                OrderGenChildOrderUtils.batchDeleteChildOrder("om_mftorder", idSet, deleteEntryids);
            }
        }
    }

    /**
     * 操作事务中执行操作之后
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();

        List<Long> manuVersionIds = new ArrayList<>(16); // key
        HashMap<Long, Object> workCenterFormVersion = new HashMap<>(16); // value工作中心
        HashMap<Long, Object> personFormVersion = new HashMap<>(16); // value排程人员
        // Fills the lookup maps once for the whole batch, so the loop below needs no query per
        // entry.
        setDataMap(dataEntities, manuVersionIds, workCenterFormVersion, personFormVersion);

        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection treeentryentity = dataEntity.getDynamicObjectCollection("treeentryentity"); // 订单分录
            for (DynamicObject entry : treeentryentity) {
                Object manuVersion = entry.get("manuversion");
                Long manuVersionId = PomDyObjUtil.getDyObjId(manuVersion);
                DynamicObject workCenter = entry.getDynamicObject("workcenter"); // 工作中心
                DynamicObject person = entry.getDynamicObject("scheduler"); // 排程人员

                // Only blank fields are filled. A manuversion id that the query did not return
                // maps to null, so the field stays empty.
                if (manuVersion != null && workCenter == null) {
                    entry.set("workcenter", workCenterFormVersion.get(manuVersionId));
                }
                if (manuVersion != null && person == null) {
                    entry.set("scheduler", personFormVersion.get(manuVersionId));
                }
            }
        }
    }

    /**
     * Collects every non-empty manuversion id from all entries, including duplicates, and then
     * queries pdm_manuversion once. Each returned id is mapped to its raw workcenter and person
     * values. With no ids, no query runs and both maps stay empty.
     */
    private void setDataMap(DynamicObject[] dataEntities, List<Long> manuVersionIds, HashMap<Long, Object> workCenterFormVersion, HashMap<Long, Object> personFormVersion) {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection treeentryentity = dataEntity.getDynamicObjectCollection("treeentryentity"); // 订单分录
            for (DynamicObject entry : treeentryentity) {
                Object manuVersion = entry.get("manuversion");
                Long manuVersionId = PomDyObjUtil.getDyObjId(manuVersion);
                if (PomDyObjUtil.isNotEmptyId(manuVersionId)) {
                    manuVersionIds.add(manuVersionId);
                }
            }
        }

        if (!CollectionUtils.isEmpty(manuVersionIds)) {
            QFilter filter = new QFilter("id", "in", manuVersionIds);
            // The try-with-resources block closes the DataSet even if reading a row fails.
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_manuversion","id,workcenter,person", filter.toArray(), null)){
                for (Row row : ds) {
                    Long id = row.getLong("id"); // key
                    Object workcenter = row.get("workcenter"); // value工作中心
                    Object person = row.get("person"); // value排程人员

                    workCenterFormVersion.put(id, workcenter);
                    personFormVersion.put(id, person);
                }
            }
        }
    }

    /**
     * 功能描述：查询当前分录中已不存在的工序分录ID
     *
     * @param idSet       制造订单ID的集合
     * @param entityName  制造订单实体编码
     * @param entryidSet  工序分录集合
     */
    private Set<Object> getUnExistsEntryIDSet(Set<Object> idSet, Set<Object> entryidSet, String entityName) {
        // Returns the stored entry ids of the given orders that are absent from entryidSet. For
        // example, if the stored entries are {101, 102, 103} and the current entries are {101,
        // 103}, the result is {102}. An empty or null idSet returns an empty set without querying.
        Set<Object> deleteEntryids = new HashSet<Object>(16);
        if (idSet == null || idSet.isEmpty()) {
            return deleteEntryids;
        }
        QFilter[] idQFilters = { new QFilter("id", "in", idSet) };

        // The query yields one row per stored order entry, carrying its treeentryentity.id.
        try (DataSet ds = QueryServiceHelper.queryDataSet(MftOrderOperatePlugin.class.getName() + "-getUnExistsEntryIDSet",
                entityName, "id,treeentryentity.id", idQFilters, null)) {
            while (ds.hasNext()) {
                Row idRow = ds.next();
                Long etnryid = idRow.getLong("treeentryentity.id");
                if (!entryidSet.contains(etnryid)) {
                    // 不在当前分录中的工序分录id放入删除集合中
                    if (etnryid != 0) {
                        deleteEntryids.add(etnryid);
                    }
                }
            }
        }

        return deleteEntryids;
    }
}
