/*
 * Mutable record of one permission import or export run. It holds who ran it, when it was created
 * and last updated, its status and operation type, file and row counts, and a file path. It has
 * only getters and setters, so nothing here keeps the counts consistent with each other, such as
 * finishFileCount against allFileCount.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.Date;

import kd.epm.eb.common.permission.enums.PermOpStatus;
import kd.epm.eb.common.permission.enums.PermOpType;

public class PermImpExpLog {
	
	/**
	 * Boxed, so it reads null until an id is set.
	 */
	private Long id;
	// 操作人ID
	private Long opUserId;
	// 创建时间
	private Date createTime;
	// 更新时间
	private Date updateTime;
	// 状态
	private PermOpStatus status;
	// 操作类型
	private PermOpType opType;
	// 文件总数
	private int allFileCount;
	// 已完成的文件数
	private int finishFileCount;
	// 总行数
	private int allRowCount;
	// 文件路径
	private String fileUrl;

	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public Long getOpUserId() {
		return opUserId;
	}
	
	public void setOpUserId(Long opUserId) {
		this.opUserId = opUserId;
	}
	
	public Date getCreateTime() {
		return createTime;
	}
	
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
	
	public Date getUpdateTime() {
		return updateTime;
	}
	
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	
	public PermOpType getOpType() {
		return opType;
	}
	
	public void setOpType(PermOpType opType) {
		this.opType = opType;
	}
	
	/**
	 * The int counts read 0 when never set, whereas the boxed id and operator id read null.
	 */
	public int getAllFileCount() {
		return allFileCount;
	}
	
	public void setAllFileCount(int allFileCount) {
		this.allFileCount = allFileCount;
	}
	
	public int getFinishFileCount() {
		return finishFileCount;
	}
	
	public void setFinishFileCount(int finishFileCount) {
		this.finishFileCount = finishFileCount;
	}
	
	public int getAllRowCount() {
		return allRowCount;
	}
	
	public void setAllRowCount(int allRowCount) {
		this.allRowCount = allRowCount;
	}
	
	public String getFileUrl() {
		return fileUrl;
	}
	
	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public PermOpStatus getStatus() {
		return status;
	}

	public void setStatus(PermOpStatus status) {
		this.status = status;
	}

}
