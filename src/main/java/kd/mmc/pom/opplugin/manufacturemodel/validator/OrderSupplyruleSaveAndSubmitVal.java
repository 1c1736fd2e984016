/*
 * Requires a supply rule on every row of a manufacturing order during save or submit when its
 * entrusting organisation is set and differs from the order's organisation.
 */
package kd.mmc.pom.opplugin.manufacturemodel.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;

/**
 * 保存/提交时校验供应规则
 */
public class OrderSupplyruleSaveAndSubmitVal extends AbstractValidator {


    /**
     * 校验入口
     */
    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        if ("submit".equals(operateKey) || "save".equals(operateKey)) {
            for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                DynamicObject entrustdept = dataEntity.getDynamicObject("entrustdept");
                DynamicObject org = dataEntity.getDynamicObject("org");
                // A missing organisation becomes 0, so any entrusting organisation with a non-zero
                // id then counts as different.
                Long orgid = org == null ? 0L : org.getLong("id");
                DynamicObjectCollection treeentryentity = dataEntity.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject row : treeentryentity) {
                    String supplyrule = row.getString("supplyrule");
                    //委托组织有值且与生产组织不一致时，供应规则必填。
                    if (entrustdept != null && !orgid.equals(entrustdept.getLong("id")) && StringUtils.isEmpty(supplyrule)) {
                        super.addErrorMessage(extendedDataEntity, ResManager.loadKDString("委托组织有值且与生产组织不一致时，供应规则必填。", "OrderSupplyruleSaveAndSubmitVal_0", "mmc-pom-opplugin", new Object[0]));
                    }
                }
            }
        }
    }

}
