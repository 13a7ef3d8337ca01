// Stand-in for the host's AddValidatorsEventArgs: the validators an operation runs; plug-ins add theirs.
package kd.bos.entity.plugin;

import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {
    private final List<AbstractValidator> validators;

    public AddValidatorsEventArgs(List<AbstractValidator> validators) {
        this.validators = validators;
    }

    public List<AbstractValidator> getValidators() { return validators; }

    public void addValidator(AbstractValidator validator) { validators.add(validator); }
}
