// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Stand-in for the host platform's event in which an operation plug-in adds its validators; the
 * operation runs them in the order they were added.
 */
public class AddValidatorsEventArgs {

	private final DynamicObject[] dataEntities;
	private final List<AbstractValidator> validators = new ArrayList<>();

	public AddValidatorsEventArgs(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}

	public void addValidator(AbstractValidator validator) {
		validators.add(validator);
	}

	public List<AbstractValidator> getValidators() {
		return validators;
	}
}
