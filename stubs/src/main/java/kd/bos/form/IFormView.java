/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/** An open form: its model, page cache, controls, and what it shows and opens. */
public interface IFormView {
	String getPageId();

	String getFormId();

	String getEntityId();

	IDataModel getModel();

	IPageCache getPageCache();

	FormShowParameter getFormShowParameter();

	<T extends Control> T getControl(String key);

	<T> T getService(Class<T> serviceClass);

	void addService(Class<?> serviceClass, Object service);

	IFormView getParentView();

	IFormView getView(String pageId);

	IFormView getViewNoPlugin(String pageId);

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void showTipNotification(String message);

	void showTipNotification(String message, Integer delay);

	void showSuccessNotification(String message);

	void showErrorNotification(String message);

	void showMessage(String message);

	void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

	void showForm(FormShowParameter parameter);

	void updateView();

	void updateView(String key);

	void updateControlMetadata(String key, Map<String, Object> metadata);

	void addCustomControls(String... keys);

	void sendFormAction(IFormView view);

	void returnDataToParent(Object data);

	void close();

	void download(String url);

	OperationResult invokeOperation(String operateKey);

	OperationResult invokeOperation(String operateKey, OperateOption option);
}
