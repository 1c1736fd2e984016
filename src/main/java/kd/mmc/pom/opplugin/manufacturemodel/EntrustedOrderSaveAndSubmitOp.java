/*
 * Before the operation loads the bill, adds the source bill type, source entry id, operation entry
 * id, sequence and base quantity entry fields, plus the transaction type, to the loaded fields.
 * For bills of entity pom_mftorder it also registers two validators.
 */
package kd.mmc.pom.opplugin.manufacturemodel;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.mmc.pom.opplugin.manufacturemodel.validator.EntrustedOrderSaveAndSubmitVal;
import kd.mmc.pom.opplugin.manufacturemodel.validator.EntrustedOrderSubmitVal;

public class EntrustedOrderSaveAndSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("treeentryentity.bizsourcebilltypee");
        e.getFieldKeys().add("treeentryentity.bizsourceentryid");
        e.getFieldKeys().add("treeentryentity.oprentryid");
        e.getFieldKeys().add("treeentryentity.seq");
        e.getFieldKeys().add("treeentryentity.baseqty");
        // 生产订单单据类型
        e.getFieldKeys().add("transactiontype");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// billEntityType comes from the base plugin. Bills of any other entity get no validators
		// from this plugin.
		if ("pom_mftorder".equals(billEntityType.getName())) {
			e.addValidator(new EntrustedOrderSaveAndSubmitVal());
			e.addValidator(new EntrustedOrderSubmitVal());
		}
	}
}
