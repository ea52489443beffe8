/*
 * Builds SQL filter conditions for the main member-permission record table. Each setter maps a
 * business filter onto one of that table's columns through the base class's addFilter, which comes
 * in single-value and collection forms. The base class supplies the table name from getTable.
 */
package kd.epm.eb.common.permission;

import java.util.Collection;

import kd.epm.eb.common.permission.enums.PermGroupEnum;

/**
 * t_eb_membpermrecord fsql builder
 */
public  class MainRecordSqlBuilder extends AbstructPermRecordSqlBuilder {

	@Override
	public String getTable() {
		// The base builder takes its target table from this method, so every filter set here
		// applies to the main table, not the detail table.
		return PermConstants.mainTable;
	}

	public void setDimShortNumsFilter(Collection<String> dimShortNumStrs) {
		this.addFilter(PermConstants.m_fdimshortnums, dimShortNumStrs);
	}

	public void setDimShortNumFilter(String dimShortNum) {
		this.addFilter(PermConstants.m_fdimshortnums, dimShortNum);
	}

	public void setDimNumFilter(String dimsNum) {
		this.addFilter(PermConstants.m_fdimshortnums, dimsNum);
	}

	public void setDimNumsFilter(String dimsNum) {
		// Unlike the setters around it, this one uses the base class's like variant on the
		// short-number column.
		this.addLikeFilter(PermConstants.m_fdimshortnums, dimsNum);
	}

	public void setIdsFilter(Collection<Long> mainIds) {
		this.addFilter(PermConstants.m_fid, mainIds);
	}

	public void setBCRsFilter(Collection<Long> bizCtrlRangeIds) {
		this.addFilter(PermConstants.m_fbizctrlrangeid, bizCtrlRangeIds);
	}

	public void setBCRFilter(Long bizCtrlRangeId) {
		this.addFilter(PermConstants.m_fbizctrlrangeid, bizCtrlRangeId);
	}

	public void setUsersFilter(Collection<Long> userIds) {
		this.addFilter(PermConstants.m_fuid, userIds);
	}

	public void setUserFilter(Long userId) {
		this.addFilter(PermConstants.m_fuid, userId);
	}

	public void setModelFilter(Long modelId) {
		this.addFilter(PermConstants.m_fmodelid, modelId);
	}

	public void setModelsFilter(Collection<Long> modelIds) {
		this.addFilter(PermConstants.m_fmodelid, modelIds);
	}

	public void setPermGroupFilter(PermGroupEnum permGroup) {
		// A null group adds no condition, so records in all groups stay included.
		if(null != permGroup ) {
		this.addFilter(PermConstants.m_fpermgroup, permGroup.getValue());}
	}
}
