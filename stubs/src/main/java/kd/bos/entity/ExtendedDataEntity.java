// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's wrapper that an operation hands its validators: a data entity,
 * its index in the operation, an entry row index, and its bill number.
 */
public class ExtendedDataEntity {

	private final DynamicObject dataEntity;
	private final int dataEntityIndex;
	private final int rowIndex;
	private String billNo;

	public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
		this.dataEntity = dataEntity;
		this.dataEntityIndex = dataEntityIndex;
		this.rowIndex = rowIndex;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public int getDataEntityIndex() {
		return dataEntityIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public Object getBillPkId() {
		return dataEntity == null ? null : dataEntity.getPkValue();
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}
}
