package kd.epm.eb.spread.template.partition;

import java.io.Serializable;
import java.util.List;

/**
 * The row and column partitions of a dynamic template and where they start.
 */
public interface IPartitionSetting extends Serializable {

	/**
	 * Non-null on DefaultPartitionSetting unless a setter passed null.
	 */
	PartitionInfo getPartitionInfo();

	List<RowColPartition> getRowPartition();

	List<RowColPartition> getColPartition();

	List<RowColPartition> getExtraColPartition();
}
