// Stand-in for the host platform's class of this name: deep copies of DynamicObjects, optionally without ids.
package kd.bos.dataentity.entity;

import kd.bos.standin.Prop;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    /**
     * onlyDbProperty is ignored and every value is copied, unlike the platform, which then copies
     * only database properties.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = DynamicObject.fromRaw(source.getDynamicObjectType(), source.toRaw());
        if (clearPrimaryKeyValue) clearIds(copy);
        return copy;
    }

    private static void clearIds(DynamicObject o) {
        if (o.getDynamicObjectType().prop("id") != null) o.set("id", 0L);
        for (Prop p : o.getDynamicObjectType().declared()) {
            if (Prop.ENTRY.equals(p.kind)) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.name)) clearIds(row);
            }
        }
    }
}
