/*
 * Registers StockSubmitOnAddVal on the submit operation of stock bills. It first loads
 * productmasterid and the stockentry leadtime, productid, entryorderentryid and manftechentryid
 * fields so the validator can read them.
 */
package kd.mmc.pom.opplugin.manufacturemodel;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.pom.opplugin.manufacturemodel.validator.StockSubmitOnAddVal;

/**
 * 编码/名称：入库单提交时添加校验操作
 */
public class StockSubmitOnAddVaOp extends AbstractOperationServicePlugIn {

    // 操作属性准备
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Unlike the other plugins, this one does not call super.onPreparePropertys before adding
        // its keys.
        e.getFieldKeys().add("productmasterid");
        e.getFieldKeys().add("stockentry.leadtime");
        e.getFieldKeys().add("stockentry.productid");
        e.getFieldKeys().add("stockentry.entryorderentryid");
        e.getFieldKeys().add("stockentry.manftechentryid");
    }

    // 添加校验操作
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new StockSubmitOnAddVal());
    }
}
