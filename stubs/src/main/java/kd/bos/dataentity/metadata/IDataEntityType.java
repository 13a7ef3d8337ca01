// Stand-in for the host's IDataEntityType: an entity type (name, properties, primary key).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    String getAlias();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    String getExtendName();
}
