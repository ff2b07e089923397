// Stand-in for the host platform's class of this name: an entity read from metadata/<entity>.json, with its
// entries and sub-entries, table alias and declared operations.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.standin.Prop;

public class MainEntityType extends EntityType {
    private final String alias;
    private final Map<String, Map<String, Object>> operations = new LinkedHashMap<>();

    public MainEntityType(String name, String alias) {
        super(name, null);
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    /** The main entity and every entry and sub-entry, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(name, this);
        collect(this, all);
        return all;
    }

    private static void collect(EntityType t, Map<String, EntityType> all) {
        for (IDataEntityProperty ip : t.getProperties()) {
            Prop p = (Prop) ip;
            if (Prop.ENTRY.equals(p.kind)) {
                all.put(p.name, (EntityType) p.itemType);
                collect((EntityType) p.itemType, all);
            }
        }
    }

    /** A property of the main entity, else of the first entry or sub-entry declaring it; null if none. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType t : getAllEntities().values()) {
            Prop p = t.prop(name);
            if (p != null) return p;
        }
        return null;
    }

    /** Stand-in: the fields an operation key declared in metadata sets, or null. */
    public Map<String, Object> operation(String key) {
        return operations.get(key);
    }

    public void addOperation(String key, Map<String, Object> sets) {
        operations.put(key, sets);
    }
}
