/*
 * Stops auditing completion reports whose rows point at a manufacturing order row that is missing
 * or not in a state to report on. One query fetches the order rows named by the rows' mftentryid
 * for the whole batch. A row's order row must exist, be released (plan status C), not be finished
 * (task status not C) and be normal (business status A). Each bill gets at most one message per
 * kind, listing the seq of its failing rows and, for the status check, their order numbers.
 */
package kd.mmc.pom.opplugin.mftreport.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 完工报告审核校验：对应生产工单行须存在，且计划状态为“下达”、任务状态不为“完工”、业务状态为“正常”
 */
public class POMMftorderReptListValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> orderEntryIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            for (DynamicObject sumEntry : dataEntity.getDataEntity().getDynamicObjectCollection("sumentry")) {
                orderEntryIds.add(sumEntry.getLong("mftentryid"));
            }
        }
        // 生产工单分录，按分录ID索引
        Map<Long, DynamicObject> orderRows = new HashMap<>(16);
        if (!orderEntryIds.isEmpty()) {
            String selectFields = "treeentryentity.id entryid,treeentryentity.planstatus planstatus,"
                    + "treeentryentity.taskstatus taskstatus,treeentryentity.bizstatus bizstatus";
            for (DynamicObject row : QueryServiceHelper.query("pom_mftorder", selectFields, new QFilter("treeentryentity.id", "in", orderEntryIds).toArray())) {
                orderRows.put(row.getLong("entryid"), row);
            }
        }

        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            List<String> missingRows = new ArrayList<>();
            List<String> statusRows = new ArrayList<>();
            Set<String> orderNos = new LinkedHashSet<>();
            for (DynamicObject sumEntry : dataEntity.getDataEntity().getDynamicObjectCollection("sumentry")) {
                DynamicObject orderRow = orderRows.get(sumEntry.getLong("mftentryid"));
                if (orderRow == null) {
                    missingRows.add(sumEntry.getString("seq"));
                } else if (!StringUtils.equals("C", orderRow.getString("planstatus")) || StringUtils.equals("C", orderRow.getString("taskstatus"))
                        || !StringUtils.equals("A", orderRow.getString("bizstatus"))) {
                    statusRows.add(sumEntry.getString("seq"));
                    orderNos.add(sumEntry.getString("manufacturenun"));
                }
            }
            if (!missingRows.isEmpty()) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录对应的生产工单分录不存在，审核失败。",
                        "POMMftorderReptListValidator_0", "mmc-pom-opplugin", new Object[0]), String.join("，", missingRows)));
            }
            if (!statusRows.isEmpty()) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录对应的生产工单（%2$s）行状态须满足条件：计划状态为“下达”；任务状态不为“完工”；业务状态为“正常”。",
                        "POMMftorderReptListValidator_1", "mmc-pom-opplugin", new Object[0]), String.join("，", statusRows), String.join("、", orderNos)));
            }
        }
    }
}
