// Stand-in for the host platform: an entry of the application operation log that also carries the operation's
// key, its status ("1" done, "0" failed) and a keyword (OperationLogUtil builds it when the class is present).
package kd.bos.log.api;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {

	private static final long serialVersionUID = 1L;

	private String status;
	private String keyWord;
	private String opKey;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getKeyWord() {
		return keyWord;
	}

	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}

	public String getOpKey() {
		return opKey;
	}

	/** The operation's key and its name in the current language. */
	public void setOpName(String opKey, MultiLangEnumBridge opName) {
		this.opKey = opKey;
		setOpName(opName.loadKDString());
	}

	/** The description in the current language, with its places filled from the arguments. */
	public void setOpDesc(MultiLangEnumBridge opDesc, String[] args) {
		setOpDescription(ResManager.loadKDString(opDesc.getDescription(), opDesc.getResourceID(), opDesc.getSystemType(), (Object[]) args));
	}
}
