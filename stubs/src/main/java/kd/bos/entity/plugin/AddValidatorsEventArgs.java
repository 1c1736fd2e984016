/*
 * Stand-in of the host platform (not its real code): collects the validators a plug-in adds.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {
    private final List<AbstractValidator> validators = new ArrayList<>();

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    /** Host side: the validators added. */
    public List<AbstractValidator> getValidators() {
        return validators;
    }
}
