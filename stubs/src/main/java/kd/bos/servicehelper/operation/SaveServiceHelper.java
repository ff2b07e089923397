// Stand-in for the host platform's class of this name: writes objects to the in-memory store, giving ids to new
// objects and entry rows (and a seq to entry rows without one); returns the same objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            assignIds(o);
            DynamicObjectType t = o.getDynamicObjectType();
            while (t instanceof EntityType && ((EntityType) t).getParent() != null) t = ((EntityType) t).getParent();
            Store.put(t.getName(), o.toRaw());
        }
        return dataEntities;
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objs.length; i++) objs[i] = (DynamicObject) dataEntities[i];
        return save(objs);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    private static void assignIds(DynamicObject o) {
        if (Store.isEmptyId(o.getPkValue())) o.set("id", Store.genId());
        for (DynamicObjectCollection rows : o.entryCollections()) {
            int seq = 0;
            for (DynamicObject row : rows) {
                seq++;
                assignIds(row);
                if (row.getDynamicObjectType().prop("seq") != null && row.getInt("seq") == 0) row.set("seq", seq);
            }
        }
    }
}
