// Stand-in for the host platform: a property that holds a reference to another data entity.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {

	IDataEntityType getComplexType();
}
