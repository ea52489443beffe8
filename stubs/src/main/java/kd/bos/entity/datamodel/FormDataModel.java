/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** The model a view is built with: one data entity (a new one of the form's entity, or a loaded one). */
public class FormDataModel extends AbstractFormDataModel {

	public FormDataModel(DynamicObject dataEntity) {
		super(dataEntity);
	}

	public FormDataModel(String entityName) {
		super(entityName);
	}
}
