// Stand-in for the host platform's class of this name: a reference (basedata) property; holds the referenced id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Prop;

public class BasedataProp extends Prop {
    public BasedataProp(String name, String baseEntityId, DynamicObjectType parent) {
        super(name, REF, baseEntityId, parent);
    }

    public String getBaseEntityId() {
        return refEntity;
    }
}
