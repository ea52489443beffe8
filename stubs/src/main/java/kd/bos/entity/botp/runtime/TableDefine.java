package kd.bos.entity.botp.runtime;

import java.io.Serializable;

/** Stand-in for the host platform's definition of a table that business-flow links point into: its id and entity. */
public class TableDefine implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Long tableId;
	private final String entityNumber;

	public TableDefine(Long tableId, String entityNumber) {
		this.tableId = tableId;
		this.entityNumber = entityNumber;
	}

	public Long getTableId() {
		return tableId;
	}

	public String getEntityNumber() {
		return entityNumber;
	}
}
