/*
 * Checks on save and submit of a manufacturing order, before EntrustedOrderSubmitVal counts the
 * quantities on submit and audit: a row that references an outsourcing purchase order entry
 * (source bill type pm_om_purorderbill with a source entry id) is only allowed on an order whose
 * transaction type is internal processing, and it must carry an operation entry id, since the
 * submit check skips rows without one. Rows are named by seq, joined with "、", one message per
 * order and check.
 */
package kd.mmc.pom.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 保存、提交时校验关联工序委外订单的分录
 */
public class EntrustedOrderSaveAndSubmitVal extends AbstractValidator {

    private static final String PM_OM_PURORDERBILL = "pm_om_purorderbill";

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        if (!"save".equals(operateKey) && !"submit".equals(operateKey)) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject transactionType = dataEntity.getDynamicObject("transactiontype");
            boolean innerProcess = transactionType != null && transactionType.getBoolean("isinnerprocess");
            List<String> notInnerSeqs = new ArrayList<>();
            List<String> noOprSeqs = new ArrayList<>();
            for (DynamicObject row : dataEntity.getDynamicObjectCollection("treeentryentity")) {
                //来源单据类型为 委外订单
                if (PM_OM_PURORDERBILL.equals(row.getString("bizsourcebilltypee_id")) && row.getLong("bizsourceentryid") > 0L) {
                    if (!innerProcess) {
                        notInnerSeqs.add(row.getString("seq"));
                    }
                    if (row.getLong("oprentryid") <= 0L) {
                        noOprSeqs.add(row.getString("seq"));
                    }
                }
            }
            if (!notInnerSeqs.isEmpty()) {
                super.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("第%1$s行分录关联了工序委外订单，生产工单的交易类型须为内部加工。",
                        "EntrustedOrderSaveAndSubmitVal_0", "mmc-pom-opplugin", new Object[0]), String.join("、", notInnerSeqs)));
            }
            if (!noOprSeqs.isEmpty()) {
                super.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("第%1$s行分录关联了工序委外订单，须有对应的工序分录。",
                        "EntrustedOrderSaveAndSubmitVal_1", "mmc-pom-opplugin", new Object[0]), String.join("、", noOprSeqs)));
            }
        }
    }
}
