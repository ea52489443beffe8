/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.mvc.base;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;

/** A form view (a bill or dynamic form). The runner builds one with {@link #create}. */
public class BaseView extends AbstractFormView {

	public BaseView(FormShowParameter formShowParameter, IDataModel model, List<? extends IFormPlugin> plugins) {
		super(formShowParameter, model, plugins);
	}

	/** A view of a form with its model and plug-ins, not yet opened (call open() or the fire methods). */
	public static BaseView create(String formId, IDataModel model, IFormPlugin... plugins) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		return new BaseView(parameter, model, Arrays.asList(plugins));
	}

	/** A save is a {@link Save} operation (plug-ins test the source's kind). */
	@Override
	protected FormOperate newFormOperate(String operateKey) {
		return "save".equals(operateKey) ? new Save(getEntityId(), this) : super.newFormOperate(operateKey);
	}
}
