/*
 * Holds where the partitions start and three lists: row, column and extra column partitions. Every
 * field starts non-null, and the getters return the stored objects, so callers fill a setting by
 * adding to those lists.
 */
package kd.epm.eb.spread.template.partition;

import java.util.ArrayList;
import java.util.List;

/**
 * The partitions of a dynamic template as built in the template designer.
 */
public class DefaultPartitionSetting implements IPartitionSetting {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as a PartitionInfo whose start position is null.
	 */
	private PartitionInfo partitionInfo = new PartitionInfo();

	private List<RowColPartition> rowPartition = new ArrayList<>(4);

	private List<RowColPartition> colPartition = new ArrayList<>(4);

	private List<RowColPartition> extraColPartition = new ArrayList<>(4);

	@Override
	public PartitionInfo getPartitionInfo() {
		return partitionInfo;
	}

	public void setPartitionInfo(PartitionInfo partitionInfo) {
		this.partitionInfo = partitionInfo;
	}

	@Override
	public List<RowColPartition> getRowPartition() {
		return rowPartition;
	}

	/**
	 * The setters exist only on this class, not on IPartitionSetting, and they store the given
	 * list without copying it.
	 */
	public void setRowPartition(List<RowColPartition> rowPartition) {
		this.rowPartition = rowPartition;
	}

	@Override
	public List<RowColPartition> getColPartition() {
		return colPartition;
	}

	public void setColPartition(List<RowColPartition> colPartition) {
		this.colPartition = colPartition;
	}

	@Override
	public List<RowColPartition> getExtraColPartition() {
		return extraColPartition;
	}

	public void setExtraColPartition(List<RowColPartition> extraColPartition) {
		this.extraColPartition = extraColPartition;
	}
}
