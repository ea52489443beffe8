/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;

/** A list view: a form (e.g. bos_list) that lists the rows of a bill form. */
public class ListView extends BaseView {

	public ListView(FormShowParameter formShowParameter, IDataModel model, List<? extends IFormPlugin> plugins) {
		super(formShowParameter, model, plugins);
	}

	/** The bill form whose rows this list shows. */
	public String getBillFormId() {
		FormShowParameter p = getFormShowParameter();
		if (p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null) {
			return ((ListShowParameter) p).getBillFormId();
		}
		return p.getFormId();
	}

	@Override
	public String getEntityId() {
		return getBillFormId();
	}
}
