// Stand-in for the host platform: the dimension objects (e.g. models) a user holds a permission on, or all.
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HasPermDimObjResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean allDimObjPerm;
	private final List<Long> hasPermDimObjs;

	public HasPermDimObjResult(boolean allDimObjPerm, List<Long> hasPermDimObjs) {
		this.allDimObjPerm = allDimObjPerm;
		this.hasPermDimObjs = hasPermDimObjs == null ? new ArrayList<>() : hasPermDimObjs;
	}

	public boolean hasAllDimObjPerm() {
		return allDimObjPerm;
	}

	public List<Long> getHasPermDimObjs() {
		return hasPermDimObjs;
	}
}
