// Stand-in for the host platform's class of this name: a main entity or an entry (then with its parent entity).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Prop;

public class EntityType extends DynamicObjectType {
    private final EntityType parent;

    public EntityType(String name, EntityType parent) {
        super(name);
        this.parent = parent;
        addProp(new Prop("id", "long", null, this));
        if (parent != null) {
            addProp(new Prop("seq", "int", null, this));
        }
    }

    public EntityType getParent() {
        return parent;
    }
}
