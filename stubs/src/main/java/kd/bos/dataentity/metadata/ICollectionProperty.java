// Stand-in for the host platform: a property that holds a collection of rows (an entry).
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

	IDataEntityType getItemType();
}
