/*
 * Registers OrderSupplyruleSaveAndSubmitVal on the save and submit operations of orders. It first
 * loads the entry collection, each entry's supplyrule and the entrustdept field so they are
 * present on the entities being checked.
 */
package kd.mmc.pom.opplugin.manufacturemodel;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.pom.opplugin.manufacturemodel.validator.OrderSupplyruleSaveAndSubmitVal;

/**
 * 编码/名称：订单供应规则保存/提交时的操作插件
 * 功能描述：保存、提交前添加供应规则校验
 */
public class OrderSupplyruleSaveAndSubmitOp extends AbstractOperationServicePlugIn {
	/**
	 * 准备操作字段
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Adding both the collection key and the supplyrule key loads the entry rows together with
		// their supplyrule values.
		e.getFieldKeys().add("treeentryentity");
		e.getFieldKeys().add("treeentryentity.supplyrule");
		e.getFieldKeys().add("entrustdept");
	}

	/**
	 * 添加校验
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new OrderSupplyruleSaveAndSubmitVal());
	}
}
