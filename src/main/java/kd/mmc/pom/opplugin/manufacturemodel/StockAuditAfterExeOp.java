/*
 * At the start of the audit transaction, copies process parameters onto the stock entries of the
 * bills being audited. It first collects each bill's orderentryid, loads the related stock bills
 * in one query, and indexes them by mftentryseq. Only bills whose transactiontypeid is flagged
 * isprocedure are then updated from their matched stock bill through
 * MPDMMftGenStocksUtils.updateMftStockEntry. Bills of om_componentlist are skipped entirely.
 */
package kd.mmc.pom.opplugin.manufacturemodel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 功能描述：
 * 委外入库单审核业务操作，主要处理工艺信息
 */
public class StockAuditAfterExeOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        updateManuftechInfo(e.getDataEntities());
    }

    private void updateManuftechInfo(DynamicObject[] objs) {
        if (objs == null || objs.length <= 0) {
            return;
        }

        String stockName = objs[0].getDataEntityType().getName();
        // The entity name of the first bill decides for the whole batch, so a batch is assumed to
        // hold a single entity type.
        if ("om_componentlist".equals(stockName)) {
            return;
        }
        // 根据委外订单分录，查询对应的生产入库单
        Set<Object> orderentryids = new HashSet<>(objs.length);
        for (DynamicObject obj : objs) {
            // The set removes duplicates, so bills that share an order entry cause only one
            // lookup.
            orderentryids.add(obj.getDynamicObject("orderentryid").getPkValue());
        }

        // The entity to load is derived from the current entity name. Only bills with billstatus
        // "C" whose mftentryseq is among the collected order entries are loaded, with the
        // properties that MPDMMftGenStocksUtils selects.
        DynamicObject[] stocks = BusinessDataServiceHelper.load(EntityNameUtils.getEntityName(1, 2, stockName),
                MPDMMftGenStocksUtils.manftechSelectProperties().toString(), new QFilter[]{new QFilter("mftentryseq", "in", orderentryids), new QFilter("billstatus", "=", "C")});
        Map<Object, DynamicObject> orderentryidAndStock = new HashMap<>(orderentryids.size());
        for (DynamicObject stock : stocks) {
            // If two loaded bills share an mftentryseq, the one loaded later overwrites the
            // earlier in the map.
            orderentryidAndStock.put(stock.getDynamicObject("mftentryseq").getPkValue(), stock);
        }
        for (DynamicObject obj : objs) {
            // 不是工序报工入库单，跳过
            DynamicObject transactionType = obj.getDynamicObject("transactiontypeid");
            // Bills without a transaction type, or whose type is not flagged isprocedure, are
            // left unchanged.
            if (transactionType == null || !transactionType.getBoolean("isprocedure"))
                continue;
            // 根据委外入库单的委外订单分录，找到对应的生产入库单
            DynamicObject matchedStock = orderentryidAndStock.get(obj.getDynamicObject("orderentryid").getPkValue());
            // 根据生产入库单更新入库分录的工艺参数信息
            if (matchedStock != null) {
                DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("stockentry");
                // Each stock entry of the bill is updated against the same matched stock bill.
                for (int i = 0; i < entryCol.size(); i++) {
                    DynamicObject stockBillEntry = entryCol.get(i);
                    MPDMMftGenStocksUtils.updateMftStockEntry(stockBillEntry, matchedStock);
                }
            }
        }
    }
}
