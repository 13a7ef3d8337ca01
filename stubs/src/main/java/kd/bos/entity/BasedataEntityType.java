// Stand-in for the host's BasedataEntityType: the world's entities are all of this type.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() { return "number"; }

    public IDataEntityProperty getPrimaryKey() { return super.getPrimaryKey(); }
}
