// Stand-in for the host platform's data-entity type contract (kd.bos), written for this project's callers.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

	String getName();

	String getAlias();

	LocaleString getDisplayName();

	DataEntityPropertyCollection getProperties();

	Object createInstance();

	IDataEntityType getParent();
}
