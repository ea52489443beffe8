/*
 * Holds one white or black list entry: an id, a black flag, business org ids, a set of member
 * numbers, the budget business type and the cache version the fields were stored with. It is a
 * plain data holder with no logic tying the fields together; CURR_VER is 1, while cacheVer starts
 * at 0 until it is set.
 */
package kd.epm.eb.control.impl.model;

import java.util.HashSet;
import java.util.Set;

/**
 * 全局的白名单
 * 	支持部分字段从缓存读
 *
 */
public class BgWhiteList{
	public static final int CURR_VER = 1;
	
	/*
	 * 正常的字段
	 */
	private Long id = null;
	private boolean isBlack = false;
	/**
	 * Null until set, unlike whitelist, which starts as an empty set.
	 */
	private Set<String> bizOrgIds = null;
	private Set<String/* memberNumber */> whitelist = new HashSet<String>();
	
	/*
	 * 部分字段，在读取缓存的时候要注意缓存版本号
	 */
	private String extBizType = null;//预算业务类型
	
	private int cacheVer = 0;// 所有字段在缓存的版本号

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setBlack(boolean isBlack) {
		this.isBlack = isBlack;
	}
	public boolean isBlack() {
		return isBlack;
	}
	public void setBizOrgIds(Set<String> bizOrgIds) {
		this.bizOrgIds = bizOrgIds;		
	}
	public Set<String> getBizOrgIds() {
		return this.bizOrgIds;
	}
	/*
	 * 返回对应的白名单成员，作为返回的引用，可以被修改
	 */
	public Set<String> getWhitelist() {
		return this.whitelist;
	}
	

	/*
	 * 部分字段的访问函数
	 */
	public void setExtBizType(String extBizType) {
		this.extBizType = extBizType;
	}
	public String getExtBizType() {
		return this.extBizType;
	}
	
	public void setCacheVer(int cacheVer) {
		this.cacheVer = cacheVer;
	}
	public int getCacheVer() {
		return this.cacheVer;
	}
}
