/*
 * Stops submitting component lists whose upstream order row is missing or closed. The upstream
 * entity comes from the manuorder option or, if that is blank, from EntityNameUtils using the
 * validator's entity key, as in the audit and unaudit checks. One query fetches the linked rows:
 * a manufacturing order row must not have business status C; a simple outsourcing purchase order
 * row must have row close and row terminate status A.
 */
package kd.mmc.pom.opplugin.manufacturemodel.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 提交时校验上游工单或委外订单分录，不存在或已关闭则无法提交
 */
public class StockSubmitOnAddVal extends AbstractValidator {

    @Override
    public void validate() {
        // A missing "manuorder" variable reads as "", which is treated like a blank value.
        String mftorder = getOption().getVariableValue("manuorder", "");
        if ("".equals(mftorder)) {
            mftorder = EntityNameUtils.getEntityName(1, 0, this.getEntityKey());
        }
        // Only pm_om_purorderbill switches to the purchase order's billentry fields and the close
        // and terminate check; any other entity is queried as a manufacturing order through
        // treeentryentity.
        boolean isPurOrder = StringUtils.equals(mftorder, "pm_om_purorderbill");
        // A set, so component lists sharing one order row cause one lookup value, not duplicates.
        Set<Object> orderEntryIds = new HashSet<>(16);
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject orderEntry = rowDataEntity.getDataEntity().getDynamicObject("orderentryid");
            if (orderEntry != null) {
                orderEntryIds.add(orderEntry.getPkValue());
            }
        }
        // 上游分录，按分录ID（字符串）索引
        Map<String, DynamicObject> upRows = new HashMap<>(16);
        // With no order rows referenced the query is skipped and every component list gets the
        // "does not exist" message below.
        if (!orderEntryIds.isEmpty()) {
            // The aliases give both branches the same column names, so the loop below reads
            // billentryid and billno either way.
            String selectFields = "treeentryentity.id billentryid,billno,treeentryentity.bizstatus bizstatus";
            String filterField = "treeentryentity.id";
            if (isPurOrder) {
                selectFields = "billentry.id billentryid,billno,billentry.rowclosestatus rowclosestatus,billentry.rowterminatestatus rowterminatestatus";
                filterField = "billentry.id";
            }
            for (DynamicObject row : QueryServiceHelper.query(mftorder, selectFields, new QFilter(filterField, "in", orderEntryIds).toArray())) {
                // Keyed by the id as text and looked up with String.valueOf, so a pk of 1001
                // matches whether the query returns it as a number or a string.
                upRows.put(row.getString("billentryid"), row);
            }
        }

        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject orderEntry = rowDataEntity.getDataEntity().getDynamicObject("orderentryid");
            // A component list without an order row is treated like one whose row was not found.
            DynamicObject upRow = orderEntry == null ? null : upRows.get(String.valueOf(orderEntry.getPkValue()));
            if (upRow == null) {
                if (isPurOrder) {
                    this.addErrorMessage(rowDataEntity, ResManager.loadKDString("对应委外订单不存在，提交失败。", "StockSubmitOnAddVal_0", "mmc-pom-opplugin", new Object[0]));
                } else {
                    this.addErrorMessage(rowDataEntity, ResManager.loadKDString("对应工单不存在，提交失败。", "StockSubmitOnAddVal_1", "mmc-pom-opplugin", new Object[0]));
                }
            } else if (isPurOrder) {
                // Both statuses must be exactly "A"; a null or any other value fails the check.
                if (!(StringUtils.equals("A", upRow.getString("rowclosestatus")) && StringUtils.equals("A", upRow.getString("rowterminatestatus")))) {
                    this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("上游委外订单（%s）的“行关闭状态”或者“行终止状态”不等于“正常”，提交失败。", "StockSubmitOnAddVal_2", "mmc-pom-opplugin", new Object[0]), upRow.getString("billno")));
                }
            } else if (StringUtils.equals("C", upRow.getString("bizstatus"))) {
                this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("上游工单（%s）的业务状态为“关闭”，提交失败。", "StockSubmitOnAddVal_3", "mmc-pom-opplugin", new Object[0]), upRow.getString("billno")));
            }
        }
    }
}
