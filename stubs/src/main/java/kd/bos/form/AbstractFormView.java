/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.ClientViewProxy;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;

/**
 * An open form held in memory. It keeps its model, page cache, controls and plug-ins, and records
 * what the plug-ins do: messages shown, forms opened, confirm boxes, control states (visible,
 * enabled, values, data), client actions, data returned to the parent, closing.
 *
 * A runner builds one with a show parameter, a model and plug-in instances (BaseView, ListView),
 * then drives it with the open/fire.../invokeOperation methods below; each runs the plug-ins'
 * events the way the host would, as one request. Events raised on a control itself go through
 * request(...): TreeView.clickNode/checkNode/queryNode, Search.enter, BasedataEdit.showF7,
 * AttachmentPanel.upload/remove, Spread.post, AbstractGrid.selectRows. The kind of a control
 * (Spread, TreeView, Label ...) comes from registerControl, else from the form's "controls" in
 * eb-registry.json, else from the model (entry grid, reference field) or is a plain Control.
 */
public abstract class AbstractFormView implements IFormView {

	/** Runs a form operation (save, delete ...) on the view's data; set by the runner. */
	public interface OperationRunner {
		OperationResult run(IFormView view, String operateKey, OperateOption option);
	}

	private static OperationRunner operationRunner;

	protected final FormShowParameter formShowParameter;
	protected final IDataModel model;
	protected final IPageCache pageCache;
	protected final FormViewPluginProxy pluginProxy = new FormViewPluginProxy();
	protected final ClientViewProxy clientProxy = new ClientViewProxy();
	private final Map<Class<?>, Object> services = new HashMap<>();
	private final Map<String, Control> controls = new LinkedHashMap<>();
	private final Map<String, Class<? extends Control>> controlTypes = new HashMap<>();
	private final Map<String, Map<String, Object>> controlStates = new LinkedHashMap<>();
	private final List<String> messages = new ArrayList<>();
	private final List<FormShowParameter> shownForms = new ArrayList<>();
	private final List<ConfirmCallBackListener> confirms = new ArrayList<>();
	private Object returnData;
	private boolean closed;
	private int requestDepth;

	protected AbstractFormView(FormShowParameter formShowParameter, IDataModel model, List<? extends IFormPlugin> plugins) {
		this.formShowParameter = formShowParameter;
		if (formShowParameter.getAppId() == null && formShowParameter.getFormId() != null) {
			formShowParameter.setAppId(FormMetadataCache.getFormConfig(formShowParameter.getFormId()).getBizAppNumber());
		}
		this.model = model;
		this.pageCache = new PageCache(formShowParameter.getPageId());
		services.put(IClientViewProxy.class, clientProxy);
		services.put(IPageCache.class, pageCache);
		services.put(FormViewPluginProxy.class, pluginProxy);
		if (plugins != null) {
			for (IFormPlugin p : plugins) {
				pluginProxy.registerPlugIn(p);
				p.setView(this);
			}
		}
		if (model != null) {
			model.addDataModelChangeListener(pluginProxy);
		}
		SessionManager.getCurrent().put(formShowParameter.getPageId(), this);
	}

	public static void setOperationRunner(OperationRunner runner) {
		operationRunner = runner;
	}

	// ---- IFormView ----

	@Override
	public String getPageId() {
		return formShowParameter.getPageId();
	}

	@Override
	public String getFormId() {
		return formShowParameter.getFormId();
	}

	@Override
	public String getEntityId() {
		String entityId = FormMetadataCache.getFormConfig(getFormId()).getEntityTypeId();
		return entityId == null ? getFormId() : entityId;
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	public IPageCache getPageCache() {
		return pageCache;
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	/** Says which kind of control a key is, so getControl builds the right one (else the form's declared kind). */
	public void registerControl(String key, Class<? extends Control> type) {
		controlTypes.put(key, type);
	}

	/**
	 * The control of a key: one a plug-in supplies (onGetControl), else one of its registered kind,
	 * else by the model: an entry's grid, a reference field's F7 edit; else by the usual keys of a
	 * list (billlistap) and of entry grids (entryentity..., treeentryentity).
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Control> T getControl(String key) {
		Control c = controls.get(key);
		if (c == null) {
			OnGetControlArgs args = new OnGetControlArgs(this, key);
			pluginProxy.fire(p -> p.onGetControl(args));
			c = args.getControl();
			if (c == null) {
				try {
					c = controlType(key).getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("cannot build control " + key, e);
				}
			}
			c.setKey(key);
			c.setView(this);
			if (c instanceof BasedataEdit && ((BasedataEdit) c).getBaseEntityId() == null) {
				IDataEntityProperty p = model.getProperty(key);
				if (p instanceof IComplexProperty && ((IComplexProperty) p).getComplexType() != null) {
					((BasedataEdit) c).setBaseEntityId(((IComplexProperty) p).getComplexType().getName());
				}
			}
			if (c instanceof BillList && ((BillList) c).getEntityId() == null) {
				((BillList) c).setEntityId(getEntityId());
			}
			controls.put(key, c);
		}
		return (T) c;
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Control> controlType(String key) {
		Class<? extends Control> type = controlTypes.get(key);
		if (type != null) {
			return type;
		}
		String declared = FormMetadataCache.getFormConfig(getFormId()).getControlTypes().get(key);
		if (declared != null) {
			try {
				return (Class<? extends Control>) Class.forName(declared);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("form " + getFormId() + ": no control class " + declared, e);
			}
		}
		IDataEntityProperty p = model == null ? null : model.getDataEntityType().getProperties().get(key);
		if (p instanceof ICollectionProperty) {
			return EntryGrid.class;
		}
		if (p instanceof IComplexProperty) {
			return BasedataEdit.class;
		}
		if ("billlistap".equals(key)) {
			return BillList.class;
		}
		if (key.startsWith("entryentity") || "treeentryentity".equals(key)) {
			return EntryGrid.class;
		}
		return Control.class;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getService(Class<T> serviceClass) {
		return (T) services.get(serviceClass);
	}

	@Override
	public void addService(Class<?> serviceClass, Object service) {
		services.put(serviceClass, service);
	}

	@Override
	public IFormView getParentView() {
		return SessionManager.getCurrent().getView(formShowParameter.getParentPageId());
	}

	@Override
	public IFormView getView(String pageId) {
		return SessionManager.getCurrent().getView(pageId);
	}

	@Override
	public IFormView getViewNoPlugin(String pageId) {
		return SessionManager.getCurrent().getView(pageId);
	}

	@Override
	public void setVisible(Boolean visible, String... keys) {
		for (String key : keys) {
			setControlState(key, "visible", visible);
		}
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		for (String key : keys) {
			setControlState(key, "enable", enable);
		}
	}

	@Override
	public void showTipNotification(String message) {
		messages.add("tip: " + message);
	}

	@Override
	public void showTipNotification(String message, Integer delay) {
		showTipNotification(message);
	}

	@Override
	public void showSuccessNotification(String message) {
		messages.add("success: " + message);
	}

	@Override
	public void showErrorNotification(String message) {
		messages.add("error: " + message);
	}

	@Override
	public void showMessage(String message) {
		messages.add("message: " + message);
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
		messages.add("confirm(" + options + "): " + message + (callBack == null ? "" : " -> " + callBack.getCallBackId()));
		if (callBack != null) {
			confirms.add(callBack);
		}
	}

	/** Opens a form: recorded, with this view as its parent page and, unless given, this view's application. */
	@Override
	public void showForm(FormShowParameter parameter) {
		if (parameter.getParentPageId() == null) {
			parameter.setParentPageId(getPageId());
		}
		if (parameter.getAppId() == null) {
			parameter.setAppId(formShowParameter.getAppId());
		}
		if (parameter.getParentFormId() == null) {
			parameter.setParentFormId(getFormId());
		}
		shownForms.add(parameter);
		messages.add("open: " + parameter);
	}

	@Override
	public void updateView() {
		clientProxy.addAction("updateView", getFormId());
	}

	@Override
	public void updateView(String key) {
		clientProxy.addAction("updateView", key);
	}

	@Override
	public void updateControlMetadata(String key, Map<String, Object> metadata) {
		setControlState(key, "metadata", metadata);
		clientProxy.addAction("updateControlMetadata", key);
	}

	@Override
	public void addCustomControls(String... keys) {
		clientProxy.addAction("addCustomControls", Arrays.asList(keys));
	}

	@Override
	public void sendFormAction(IFormView view) {
		if (view instanceof AbstractFormView && view != this) {
			clientProxy.addAction("formAction", ((AbstractFormView) view).clientProxy.getActions());
		}
	}

	@Override
	public void returnDataToParent(Object data) {
		this.returnData = data;
	}

	/** Closes this view: its plug-ins may cancel; then the opener is called back with the returned data. */
	@Override
	public void close() {
		if (closed) {
			return;
		}
		BeforeClosedEvent before = new BeforeClosedEvent(this);
		pluginProxy.fire(p -> p.beforeClosed(before));
		if (before.isCancel()) {
			return;
		}
		closed = true;
		SessionManager.getCurrent().remove(getPageId());
		IFormView parent = getParentView();
		CloseCallBack callBack = formShowParameter.getCloseCallBack();
		if (parent instanceof AbstractFormView && callBack != null) {
			((AbstractFormView) parent).fireClosedCallBack(callBack, returnData);
		}
	}

	@Override
	public void download(String url) {
		clientProxy.addAction("download", url);
	}

	@Override
	public OperationResult invokeOperation(String operateKey) {
		return invokeOperation(operateKey, null);
	}

	/** Runs a form operation: beforeDoOperation (may cancel), the operation, afterDoOperation. */
	@Override
	public OperationResult invokeOperation(String operateKey, OperateOption option) {
		OperationResult[] result = new OperationResult[1];
		request(() -> result[0] = runOperation(operateKey, option));
		return result[0];
	}

	private OperationResult runOperation(String operateKey, OperateOption option) {
		FormOperate operate = newFormOperate(operateKey);
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
		pluginProxy.fire(p -> p.beforeDoOperation(before));
		if (before.isCancel()) {
			return null;
		}
		if (operationRunner == null) {
			throw new IllegalStateException("no operation runner set for operation " + operateKey);
		}
		OperationResult result = operationRunner.run(this, operateKey, option);
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
		pluginProxy.fire(p -> p.afterDoOperation(after));
		return result;
	}

	/** The FormOperate that is the source of an operation's events; a subclass may give a finer kind. */
	protected FormOperate newFormOperate(String operateKey) {
		if ("save".equals(operateKey)) {
			return new Save(getEntityId(), this);
		}
		return new FormOperate(operateKey, getEntityId(), this);
	}

	public IClientViewProxy getClientProxy() {
		return clientProxy;
	}

	// ---- what a runner drives ----

	/**
	 * Runs one request of the client: the action, then (when it is the outermost request on this
	 * view) each plug-in's destory, as the host does at the end of every request. A runner wraps
	 * events it raises on a control itself (a tree node click, a search, an upload ...) in this.
	 */
	public void request(Runnable action) {
		requestDepth++;
		try {
			action.run();
		} finally {
			requestDepth--;
			if (requestDepth == 0) {
				pluginProxy.fire(IFormPlugin::destory);
			}
		}
	}

	/**
	 * Opens the form the way the host does: preOpenForm, initialize, registerListener, then
	 * afterCreateNewData (ADDNEW) or afterLoadData (EDIT, VIEW), beforeBindData, afterBindData.
	 * Returns false when a plug-in cancelled the opening.
	 */
	public boolean open() {
		boolean[] opened = new boolean[1];
		request(() -> opened[0] = openForm());
		return opened[0];
	}

	private boolean openForm() {
		PreOpenFormEventArgs pre = new PreOpenFormEventArgs(formShowParameter);
		pluginProxy.fire(p -> p.preOpenForm(pre));
		if (pre.isCancel()) {
			messages.add("cancelled: " + pre.getCancelMessage());
			return false;
		}
		fireInitialize();
		fireRegisterListener();
		if (formShowParameter.getStatus() == null || formShowParameter.getStatus() == OperationStatus.ADDNEW) {
			fireAfterCreateNewData();
		} else {
			fireAfterLoadData();
		}
		fireBeforeBindData();
		fireAfterBindData();
		return true;
	}

	public void fireInitialize() {
		pluginProxy.fire(IFormPlugin::initialize);
	}

	public void fireRegisterListener() {
		EventObject e = new EventObject(this);
		pluginProxy.fire(p -> p.registerListener(e));
	}

	public void fireAfterCreateNewData() {
		EventObject e = new EventObject(model);
		pluginProxy.fire(p -> p.afterCreateNewData(e));
	}

	public void fireAfterLoadData() {
		EventObject e = new EventObject(model);
		pluginProxy.fire(p -> p.afterLoadData(e));
	}

	public void fireBeforeBindData() {
		EventObject e = new EventObject(this);
		pluginProxy.fire(p -> p.beforeBindData(e));
	}

	public void fireAfterBindData() {
		EventObject e = new EventObject(this);
		pluginProxy.fire(p -> p.afterBindData(e));
	}

	/** The user enters a value: the model changes and the plug-ins hear propertyChanged. */
	public void fireValueChanged(String key, Object value) {
		request(() -> model.setValue(key, value));
	}

	public void fireValueChanged(String key, Object value, int rowIndex) {
		request(() -> model.setValue(key, value, rowIndex));
	}

	/** The user clicks a control (a button ...). */
	public void fireClick(String key) {
		request(() -> getControl(key).click());
	}

	/** The user clicks an item of a toolbar. */
	public void fireItemClick(String toolbarKey, String itemKey, String operationKey) {
		request(() -> getControl(toolbarKey).itemClick(itemKey, operationKey));
	}

	/** A form this view opened closes with this data: the plug-in named by its callback is called back. */
	public void fireClosedCallBack(CloseCallBack callBack, Object data) {
		ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
		request(() -> {
			for (ICloseCallBack p : callbackTargets(ICloseCallBack.class, callBack.getPlugin(), callBack.getClassName())) {
				p.closedCallBack(e);
			}
		});
	}

	/** The form opened last with this action id closes with this data. */
	public void fireClosedCallBack(String actionId, Object data) {
		for (int i = shownForms.size() - 1; i >= 0; i--) {
			CloseCallBack cb = shownForms.get(i).getCloseCallBack();
			if (cb != null && actionId.equals(cb.getActionId())) {
				fireClosedCallBack(cb, data);
				return;
			}
		}
		throw new IllegalArgumentException("no form was opened with close callback " + actionId);
	}

	/** The user answers the last confirm box with this callback id. */
	public void fireConfirmCallBack(String callBackId, MessageBoxResult result) {
		for (int i = confirms.size() - 1; i >= 0; i--) {
			ConfirmCallBackListener cb = confirms.get(i);
			if (callBackId.equals(cb.getCallBackId())) {
				MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result);
				request(() -> {
					for (IConfirmCallBack p : callbackTargets(IConfirmCallBack.class, cb.getPlugin(), cb.getClassName())) {
						p.confirmCallBack(e);
					}
				});
				return;
			}
		}
		throw new IllegalArgumentException("no confirm box was shown with callback " + callBackId);
	}

	/**
	 * Who a callback goes to: the object it names; else this view's plug-ins of the class it names
	 * (all of them when it names none); else a new object of that class (a handler class).
	 */
	private <T> List<T> callbackTargets(Class<T> kind, Object target, String className) {
		List<T> targets = new ArrayList<>();
		if (kind.isInstance(target)) {
			targets.add(kind.cast(target));
			return targets;
		}
		for (IFormPlugin p : pluginProxy.getPlugIns()) {
			if (className == null || p.getClass().getName().equals(className)) {
				targets.add(kind.cast(p));
			}
		}
		if (targets.isEmpty() && className != null) {
			try {
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				Object handler = Class.forName(className, true, loader != null ? loader : getClass().getClassLoader())
						.getDeclaredConstructor().newInstance();
				if (kind.isInstance(handler)) {
					targets.add(kind.cast(handler));
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("callback class " + className + " cannot be made", e);
			}
		}
		return targets;
	}

	// ---- what a runner reads ----

	public void setControlState(String key, String name, Object value) {
		controlStates.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(name, value);
	}

	public Map<String, Map<String, Object>> getControlStates() {
		return controlStates;
	}

	public List<String> getMessages() {
		return messages;
	}

	public List<FormShowParameter> getShownForms() {
		return shownForms;
	}

	public Object getReturnData() {
		return returnData;
	}

	public boolean isClosed() {
		return closed;
	}

	public List<IFormPlugin> getPlugIns() {
		return pluginProxy.getPlugIns();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + getFormId() + ", " + getPageId() + ")";
	}
}
