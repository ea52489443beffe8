// Stand-in for the host platform: where a data entity keeps its values, one per property of its type, in the
// type's property order.
package kd.bos.dataentity.entity;

public interface IDataStorage {

	Object getLocalValue(int ordinal);

	void setLocalValue(int ordinal, Object value);

	boolean isSet(int ordinal);
}
