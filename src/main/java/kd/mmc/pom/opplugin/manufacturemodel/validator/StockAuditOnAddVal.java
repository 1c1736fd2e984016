/*
 * Stops auditing stock documents whose upstream manufacturing order or outsourcing purchase order
 * is missing or in a state that is not accepted. The upstream entity comes from the manuorder
 * option or, if that is blank, from EntityNameUtils using the validator's entity key. A first pass
 * collects each document's linked upstream entry id and one query fetches those entries. A second
 * pass then checks each document against the fetched rows, which are grouped by entry id.
 */
package kd.mmc.pom.opplugin.manufacturemodel.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 审核时校验上游工单或委外订单的状态，不满足则无法审核
 */
public class StockAuditOnAddVal extends AbstractValidator {

    @Override
    public void validate() {
        // An empty default lets the equals test below handle an absent option.
        String mftorder = getOption().getVariableValue("manuorder", "");
        if (mftorder.equals("")) {
            mftorder = EntityNameUtils.getEntityName(1, 0, this.getEntityKey());
        }
        // A set, so documents sharing an upstream entry query it only once.
        Set<Object> mftorderEntryids = new HashSet<>(16);
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject manufactureStock = rowDataEntity.getDataEntity();
            DynamicObject orderEntry = manufactureStock.getDynamicObject("orderentryid");
            if (orderEntry != null) {
                mftorderEntryids.add(orderEntry.getPkValue());
            }
        }

        Map<Object, List<DynamicObject>> entryId_MftCollMap = new HashMap<>(16);
        // Both field lists alias the entry id as billentryid so the grouping below works for
        // either entity; only the manufacturing order list reads the row business status.
        String selectFields = "treeentryentity.id billentryid,billstatus,treeentryentity.bizstatus,billno";
        String filterField = "treeentryentity.id";
        if (StringUtils.equals(mftorder, "pm_om_purorderbill")) {
            selectFields = "billentry.id billentryid,billno,billstatus";
            filterField = "billentry.id";
        }
        QFilter[] filters = {new QFilter(filterField, "in", mftorderEntryids)};
        DynamicObjectCollection manufactureOrderColl = QueryServiceHelper.query(mftorder, selectFields, filters);
        if (!manufactureOrderColl.isEmpty()) {
            // Keys are the string form of the entry id, which is why the lookup below calls
            // toString on the primary key.
            entryId_MftCollMap = manufactureOrderColl.stream().collect(Collectors.groupingBy(a -> a.getString("billentryid")));
        }

        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject manufactureStock = rowDataEntity.getDataEntity();
            DynamicObject orderEntry = manufactureStock.getDynamicObject("orderentryid");
            // A document with no upstream entry fails outright, with wording chosen by the
            // upstream entity.
            if (orderEntry == null) {
                if (StringUtils.equals(mftorder, "pm_om_purorderbill")) {
                    this.addErrorMessage(rowDataEntity, ResManager.loadKDString("对应委外订单不存在，审核失败。", "StockAuditOnAddVal_7", "mmc-pom-opplugin", new Object[0]));
                } else {
                    this.addErrorMessage(rowDataEntity, ResManager.loadKDString("对应工单不存在，审核失败。", "StockAuditOnAddVal_13", "mmc-pom-opplugin", new Object[0]));
                }
            } else {
                DynamicObject transactionType = manufactureStock.getDynamicObject("transactiontypeid");
                String autoaudit = this.getOption().getVariableValue("autoaudit", "0");
                // The status check is skipped when the transaction type audits stock and autoaudit
                // is 1, or whenever the isProdChange option is present.
                if ((transactionType == null || !transactionType.getBoolean("isauditstock") || !"1".equals(autoaudit)) && !this.getOption().containsVariable("isProdChange")) {


                    // Null when the query returned nothing for this entry, in which case no error
                    // is raised.
                    List<DynamicObject> manufactureOrder = entryId_MftCollMap.get(orderEntry.getPkValue().toString());
                    if (StringUtils.equals(mftorder, "pm_om_purorderbill")) {
                        if (manufactureOrder != null && !manufactureOrder.isEmpty()) {
                            // Only the first row of the group is examined.
                            DynamicObject purOrder = manufactureOrder.get(0);
                            String purStatus = purOrder.getString("billstatus");
                            String purOrderBill = purOrder.getString("billno");
                            // Purchase orders need bill status C.
                            if (!StringUtils.equals("C", purStatus)) {
                                this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("上游委外订单（%s）的单据状态不为“已审核”，审核失败。", "StockAuditOnAddVal_10", "mmc-pom-opplugin", new Object[0]), purOrderBill));
                            }
                        }

                    } else {
                        if (manufactureOrder != null && !manufactureOrder.isEmpty()) {
                            DynamicObject order = manufactureOrder.get(0);
                            String status = order.getString("billstatus");
                            String bizstatus = order.getString("treeentryentity.bizstatus");
                            String orderbill = order.getString("billno");
                            // Manufacturing orders fail when the bill is not in status C or the
                            // row business status is C; e.g. an audited order whose row status is
                            // C still fails.
                            if (!StringUtils.equals("C", status) || "C".equals(bizstatus)) {
                                this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("上游工单（%s）的单据状态不为“已审核”或业务状态为“关闭”，审核失败。", "StockAuditOnAddVal_14", "mmc-pom-opplugin", new Object[0]), orderbill));
                            }
                        }
                    }
                }
            }
        }

    }
}
