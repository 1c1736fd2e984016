/*
 * Stand-in of the host platform (not its real code): runs an operation the way the plug-ins
 * expect. The plug-ins and validators bound in metadata.json to (entity, operation key) are
 * created; then onPreparePropertys, onAddValidators, the status rule and the validators (an error
 * drops its bill; warnings stop the operation unless option ignorewarn or ignoreinteraction is
 * "true"; ignoreValidation "true" skips them), beforeExecuteOperationTransaction, and in one transaction
 * beginOperationTransaction, the operation's own work and endOperationTransaction, then
 * afterExecuteOperationTransaction. Own work: save stores; submit A->B, audit B->C, unaudit C->A,
 * unsubmit B->A, delete removes a bill in A; any other key changes nothing. An exception rolls the
 * transaction back and fails the result with its message.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public final class Operations {
    /** Operation key to {status required, status after}; a null status after means the bill is deleted. */
    private static final Map<String, String[]> STATUS = Map.of(
            "submit", new String[] {"A", "B"},
            "audit", new String[] {"B", "C"},
            "unaudit", new String[] {"C", "A"},
            "unsubmit", new String[] {"B", "A"},
            "delete", new String[] {"A", null});

    private Operations() {
    }

    public static OperationResult run(String operationKey, String entity, DynamicObject[] given, Object[] pks, OperateOption option) {
        OperateOption opOption = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        List<DynamicObject> bills = new ArrayList<>();
        if (given != null) {
            bills.addAll(Arrays.asList(given));
        } else {
            for (Object pk : pks) {
                DynamicObject bill = Store.load(entity, pk);
                if (bill == null) {
                    result.addError(pk, String.format("%s %s does not exist.", entity, pk));
                } else {
                    bills.add(bill);
                }
            }
        }
        MainEntityType type = MainEntityType.of(entity);
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        for (String name : Metadata.bound(entity, operationKey, "plugins")) {
            AbstractOperationServicePlugIn plugIn = create(name);
            plugIn.initialize(type, opOption, result);
            plugIns.add(plugIn);
        }
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (String name : Metadata.bound(entity, operationKey, "validators")) {
            validatorArgs.addValidator(create(name));
        }
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onPreparePropertys(new PreparePropertysEventArgs());
            plugIn.onAddValidators(validatorArgs);
        }

        Set<DynamicObject> failed = new LinkedHashSet<>();
        String[] status = STATUS.get(operationKey);
        for (DynamicObject bill : bills) {
            String billStatus = bill.getString("billstatus") == null ? "A" : bill.getString("billstatus");
            if (status != null && !status[0].equals(billStatus)) {
                failed.add(bill);
                result.addError(bill.getPkValue(), String.format("%s %s: status %s does not allow %s.", entity, bill.getPkValue(), billStatus, operationKey));
            }
        }
        List<ExtendedDataEntity> checked = new ArrayList<>();
        bills.stream().filter(bill -> !failed.contains(bill)).forEach(bill -> checked.add(new ExtendedDataEntity(bill)));
        List<Object[]> warnings = new ArrayList<>();
        boolean validate = !"true".equals(opOption.getVariableValue("ignoreValidation"));
        for (AbstractValidator validator : validate ? validatorArgs.getValidators() : new ArrayList<AbstractValidator>()) {
            validator.preparePropertys();
            validator.initialize(entity, operationKey, opOption, checked.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            for (Object[] message : validator.getMessages()) {
                DynamicObject bill = ((ExtendedDataEntity) message[0]).getDataEntity();
                if ((Boolean) message[2]) {
                    failed.add(bill);
                    result.addError(bill.getPkValue(), (String) message[1]);
                } else {
                    warnings.add(message);
                }
            }
        }
        warnings.removeIf(warning -> failed.contains(((ExtendedDataEntity) warning[0]).getDataEntity()));
        if (!warnings.isEmpty() && !"true".equals(opOption.getVariableValue("ignorewarn")) && !"true".equals(opOption.getVariableValue("ignoreinteraction"))) {
            StringBuilder text = new StringBuilder();
            for (Object[] warning : warnings) {
                text.append(warning[1]).append('\n');
                result.addError(((ExtendedDataEntity) warning[0]).getDataEntity().getPkValue(), (String) warning[1]);
            }
            result.setInteractionContext(new InteractionContext(text.toString().trim()));
            return result;
        }

        DynamicObject[] passed = bills.stream().filter(bill -> !failed.contains(bill)).toArray(DynamicObject[]::new);
        List<ExtendedDataEntity> selectedRows = new ArrayList<>();
        checked.stream().filter(item -> !failed.contains(item.getDataEntity())).forEach(selectedRows::add);
        if (passed.length == 0) {
            return result;
        }
        try {
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(passed, operationKey, selectedRows));
            }
            Store.begin();
            try {
                for (AbstractOperationServicePlugIn plugIn : plugIns) {
                    plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(passed, operationKey));
                }
                ownWork(operationKey, entity, status, passed);
                for (AbstractOperationServicePlugIn plugIn : plugIns) {
                    plugIn.endOperationTransaction(new EndOperationTransactionArgs(passed, operationKey));
                }
            } catch (RuntimeException ex) {
                Store.rollback();
                throw ex;
            }
            Store.commit();
        } catch (RuntimeException ex) {
            fail(result, passed, ex);
            return result;
        }
        for (DynamicObject bill : passed) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        try {
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(passed, operationKey));
            }
        } catch (RuntimeException ex) {
            fail(result, new DynamicObject[0], ex);
        }
        return result;
    }

    private static void ownWork(String operationKey, String entity, String[] status, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            if (status != null && status[1] == null) {
                Store.delete(entity, bill.getPkValue());
            } else if (status != null || "save".equals(operationKey)) {
                if (status != null) {
                    bill.set("billstatus", status[1]);
                }
                Store.save(bill);
            }
        }
    }

    private static void fail(OperationResult result, DynamicObject[] bills, RuntimeException ex) {
        ex.printStackTrace();
        String text = ex.getMessage() == null ? ex.toString() : ex.getMessage();
        result.setSuccess(false);
        result.setMessage(text);
        for (DynamicObject bill : bills) {
            result.addError(bill.getPkValue(), text);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot create " + className, ex);
        }
    }
}
