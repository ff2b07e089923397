/*
 * Works on bills as data entities. One method deletes bills by id through the delete service; the
 * other copies a bill's data into another object so that saving it creates new rows.
 */
package kd.macc.cad.common.utils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Entity-level helpers: deleting bills by id and copying a bill without its ids.
 */
public class EntityUtil {

    /** Deletes the bills of the entity with these ids (nothing for an empty set). */
    public static void deleteBill(Set<Long> ids, String entity) {
        // isEmpty also covers null, so a null set returns here without any delete call.
        if (CadEmptyUtils.isEmpty(ids)) {
            return;
        }
        DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * Copies every property of the source into the target, entries and sub-entries as new rows,
     * leaving out the ids, so that saving the target creates new rows.
     */
    public static void copyPropertiesWithOutId(DynamicObject target, DynamicObject source) {
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            // The id is skipped at every level, entry rows included, because the method calls
            // itself for each row.
            if ("id".equalsIgnoreCase(name)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                // Clearing first means the target holds only the source's rows, even if it had
                // rows before or the copy is repeated.
                targetRows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    // addNew creates the target row, which is then filled by the same rules.
                    copyPropertiesWithOutId(targetRows.addNew(), row);
                }
            } else {
                target.set(name, value);
            }
        }
    }
}
