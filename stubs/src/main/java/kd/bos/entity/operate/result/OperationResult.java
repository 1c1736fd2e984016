/*
 * Stand-in of the host platform (not its real code): the outcome of an operation. It fails when
 * any bill failed; the pks that succeeded are listed in a list the caller may change.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.interaction.InteractionContext;

public class OperationResult {
    private boolean success = true;
    private String message;
    private boolean showMessage;
    private InteractionContext interactionContext;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }

    /** Host side: the warnings that stopped the operation. */
    public void setInteractionContext(InteractionContext interactionContext) {
        this.interactionContext = interactionContext;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** Host side: records an error of the bill with this pk and fails the result. */
    public void addError(Object pk, String text) {
        success = false;
        errors.add(new IOperateInfo() {
            @Override
            public String getMessage() {
                return text;
            }

            @Override
            public Object getPkValue() {
                return pk;
            }
        });
    }
}
