/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

/**
 * A control of a form, by key. What a plug-in sets on it (visible, enabled, caption, value, data)
 * is kept in its view's control state, so a runner can print it; its listeners are told of clicks.
 */
public class Control {
	protected String key;
	protected IFormView view;
	protected IDataModel model;
	protected final List<ClickListener> clickListeners = new ArrayList<>();
	protected final List<ItemClickListener> itemClickListeners = new ArrayList<>();

	public Control() {
	}

	public Control(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	/** The model the control is bound to: its own, or its view's. */
	public IDataModel getModel() {
		return model != null ? model : view == null ? null : view.getModel();
	}

	public void setModel(IDataModel model) {
		this.model = model;
	}

	public String getEntryKey() {
		return null;
	}

	public void setVisible(Boolean visible) {
		setState("visible", visible);
	}

	public boolean isVisible() {
		Object v = getState("visible");
		return v == null || Boolean.TRUE.equals(v);
	}

	public void setEnable(Boolean enable) {
		setState("enable", enable);
	}

	public void addClickListener(ClickListener listener) {
		if (!clickListeners.contains(listener)) {
			clickListeners.add(listener);
		}
	}

	public void addItemClickListener(ItemClickListener listener) {
		if (!itemClickListeners.contains(listener)) {
			itemClickListeners.add(listener);
		}
	}

	/** The user clicks this control. */
	public void click() {
		EventObject e = new EventObject(this);
		for (ClickListener l : new ArrayList<>(clickListeners)) {
			l.click(e);
		}
	}

	/** The user clicks an item of this toolbar or menu. */
	public void itemClick(String itemKey, String operationKey) {
		ItemClickEvent e = new ItemClickEvent(this, itemKey, operationKey);
		for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
			l.itemClick(e);
		}
	}

	/** Records a property the plug-in set on this control. */
	protected void setState(String name, Object value) {
		if (view instanceof AbstractFormView) {
			((AbstractFormView) view).setControlState(key, name, value);
		}
	}

	protected Object getState(String name) {
		if (view instanceof AbstractFormView) {
			Map<String, Object> state = ((AbstractFormView) view).getControlStates().get(key);
			return state == null ? null : state.get(name);
		}
		return null;
	}

	/** Records a method the plug-in asks the client side of this control to run. */
	protected void invoke(String method, Object... args) {
		if (view instanceof AbstractFormView) {
			((AbstractFormView) view).getClientProxy().invokeControlMethod(key, method, args);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + key + ")";
	}
}
