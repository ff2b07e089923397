// Stand-in for the host platform's class of this name: the data entity type of a plain (bean) class.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    private static final java.util.Map<String, Class<?>> BEANS = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * The type returned here declares no properties, while the platform's type lists the
     * properties of the bean class.
     */
    public static IDataEntityType getDataEntityType(Class<?> type) {
        BEANS.put(type.getSimpleName(), type);
        return new DynamicObjectType(type.getSimpleName());
    }

    /** Stand-in: the bean class whose type of that name was asked for (used by DcJsonSerializer). */
    public static Class<?> beanClass(String typeName) {
        return BEANS.get(typeName);
    }
}
