// Stand-in for the host platform's class of this name: runs an operation on objects of an entity: save, submit
// (billstatus A -> B), audit (B -> C), unaudit (C -> A), delete, or a key whose field values the entity's metadata
// declares under "operations". Each object succeeds or fails on its own.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Store;

public class OperationServiceHelper {
    /**
     * option is ignored, and no validators or operation plugins run here, unlike the platform's
     * operations.
     */
    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            Map<String, Object> row = Store.row(entity, pk);
            if (row == null) result.addError("The data (" + entity + ", " + pk + ") does not exist.");
            else objs.add(DynamicObject.fromRaw(Store.type(entity), row));
        }
        run(operationKey, entity, objs, result);
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        run(operationKey, entity, Arrays.asList(dataEntities), result);
        return result;
    }

    private static void run(String key, String entity, List<DynamicObject> objs, OperationResult result) {
        MainEntityType type = Store.type(entity);
        Map<String, Object> sets = type.operation(key);
        for (DynamicObject o : objs) {
            String error = null;
            if (sets != null) {
                sets.forEach(o::set);
            } else {
                switch (key) {
                    case "save": break;
                    case "submit": error = status(o, "A", "B"); break;
                    case "audit": error = status(o, "B", "C"); break;
                    case "unaudit": error = status(o, "C", "A"); break;
                    case "delete":
                        Store.remove(entity, o.getPkValue());
                        result.getSuccessPkIds().add(o.getPkValue());
                        continue;
                    default: error = "The operation " + key + " is not defined for " + entity + ".";
                }
            }
            if (error != null) {
                result.addError(error);
                continue;
            }
            SaveServiceHelper.save(new DynamicObject[]{o});
            result.getSuccessPkIds().add(o.getPkValue());
        }
    }

    /** Moves billstatus from one status to the next; an entity without billstatus has nothing to move. */
    private static String status(DynamicObject o, String from, String to) {
        if (!o.containsProperty("billstatus")) return null;
        String s = o.getString("billstatus");
        String current = s == null || s.trim().isEmpty() ? "A" : s.trim();
        if (!from.equals(current)) {
            return "The bill " + o.getPkValue() + " has status " + current + "; the operation needs status " + from + ".";
        }
        o.set("billstatus", to);
        return null;
    }
}
