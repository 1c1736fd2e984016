/*
 * Stand-in of the host platform (not its real code): the base of validators. The host hands
 * over the bills, the entity and operation keys and the option, calls validate(), then reads the
 * messages: an error drops its bill from the operation, a warning stops the operation unless the
 * option says to ignore warnings.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String entityKey;
    private String operateKey;
    private OperateOption option;
    private final List<Object[]> messages = new ArrayList<>();

    /** Host side: what the validator checks. */
    public void initialize(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    /** Host side: each message as {bill, text, Boolean error}. */
    public List<Object[]> getMessages() {
        return messages;
    }

    /** Field keys to load for the validator; the stand-in loads whole bills. */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(new Object[] {dataEntity, message, Boolean.TRUE});
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(new Object[] {dataEntity, message, Boolean.FALSE});
    }
}
