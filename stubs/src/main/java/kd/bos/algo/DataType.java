// Stand-in for the host platform's class of this name: the value type of a DataSet field.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public final class DataType {
    public static final DataType LongType = new DataType("Long");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType StringType = new DataType("String");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType AnyType = new DataType("Any");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    /** The type of a value (AnyType for null or an unlisted class). */
    public static DataType of(Object v) {
        if (v instanceof Long) return LongType;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return IntegerType;
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) return BigDecimalType;
        if (v instanceof String || v instanceof Character) return StringType;
        if (v instanceof Boolean) return BooleanType;
        if (v instanceof Date) return DateType;
        return AnyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
