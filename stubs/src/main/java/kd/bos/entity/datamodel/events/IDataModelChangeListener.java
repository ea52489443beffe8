/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.entity.datamodel.events;

/** Told when a value of the form's model changes. */
public interface IDataModelChangeListener {
	default void propertyChanged(PropertyChangedArgs e) {
	}
}
