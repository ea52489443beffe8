/*
 * Carries a permission import request on top of PermServiceParam. It holds the permission group as
 * a plain string and a map nested three string keys deep whose leaves are lists of DimPermPojo
 * arrays, and it stores both exactly as given.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.permission.DimPermPojo;

public class PermImportServiceParam extends PermServiceParam {
	
	private String permGroupEnum;

	private Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> permMap;
	
	public String getPermGroupEnum() {
		return permGroupEnum;
	}
	
	public void setPermGroupEnum(String permGroupEnum) {
		this.permGroupEnum = permGroupEnum;
	}
	
	public Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> getPermMap() {
		return permMap;
	}
	
	public void setPermMap(Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> permMap) {
		this.permMap = permMap;
	}

}
