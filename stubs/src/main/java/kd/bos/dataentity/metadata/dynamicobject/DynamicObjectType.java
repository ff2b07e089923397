// Stand-in for the host platform's class of this name: the type of a DynamicObject, its declared properties by
// lower-case name (undeclared names are kept by each object, typed by value).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.standin.Prop;

public class DynamicObjectType implements IDataEntityType {
    protected final String name;
    protected final Map<String, Prop> props = new LinkedHashMap<>();
    /** The property of the parent type whose rows have this type (entries, multi-basedata rows). */
    protected Prop holder;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getExtendName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection c = new DataEntityPropertyCollection();
        c.addAll(props.values());
        return c;
    }

    /** Stand-in: the declared property of this type (not of its entries), or null. */
    public Prop prop(String name) {
        return name == null ? null : props.get(name.toLowerCase(Locale.ROOT));
    }

    /** Stand-in: the declared properties. */
    public Collection<Prop> declared() {
        return props.values();
    }

    /** Stand-in: declares a property. */
    public void addProp(Prop p) {
        props.put(p.name, p);
    }

    /** Stand-in: the property holding rows of this type, or null for a main entity. */
    public Prop holder() {
        return holder;
    }

    public void setHolder(Prop holder) {
        this.holder = holder;
    }

    @Override
    public String toString() {
        return name;
    }
}
