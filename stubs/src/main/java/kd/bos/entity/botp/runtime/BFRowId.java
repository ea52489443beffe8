// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.Objects;

/** Stand-in for the host platform's id of a bill in a business-flow link: its table and its bill id. */
public class BFRowId implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Long tableId;
	private final Long billId;

	public BFRowId(Long tableId, Long billId) {
		this.tableId = tableId;
		this.billId = billId;
	}

	public Long getTableId() {
		return tableId;
	}

	public Long getBillId() {
		return billId;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BFRowId)) {
			return false;
		}
		BFRowId other = (BFRowId) o;
		return Objects.equals(tableId, other.tableId) && Objects.equals(billId, other.billId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tableId, billId);
	}

	@Override
	public String toString() {
		return tableId + ":" + billId;
	}
}
