// Stand-in for the host platform: the type of a data entity.
package kd.bos.dataentity.metadata;

import java.util.Collection;

public interface IDataEntityType {

    String getName();

    IDataEntityType getParent();

    Collection<? extends IDataEntityProperty> getProperties();
}
