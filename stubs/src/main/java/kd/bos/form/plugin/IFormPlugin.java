/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

/** A form plug-in: told of the events of the view it is set on, in the order the view runs them. */
public interface IFormPlugin extends IDataModelChangeListener, ICloseCallBack, IConfirmCallBack, ClickListener, ItemClickListener {
	void setView(IFormView view);

	IFormView getView();

	default void setPluginName(String name) {
	}

	default void preOpenForm(PreOpenFormEventArgs e) {
	}

	default void initialize() {
	}

	default void registerListener(EventObject e) {
	}

	default void onGetControl(OnGetControlArgs e) {
	}

	default void afterCreateNewData(EventObject e) {
	}

	default void afterLoadData(EventObject e) {
	}

	default void beforeBindData(EventObject e) {
	}

	default void afterBindData(EventObject e) {
	}

	default void beforeDoOperation(BeforeDoOperationEventArgs e) {
	}

	default void afterDoOperation(AfterDoOperationEventArgs e) {
	}

	@Override
	default void closedCallBack(ClosedCallBackEvent e) {
	}

	@Override
	default void confirmCallBack(MessageBoxClosedEvent e) {
	}

	default void beforeClosed(BeforeClosedEvent e) {
	}

	/** The end of a request: the plug-in lets go of what it held for it. */
	default void destory() {
	}
}
