// Stand-in for the host platform's launcher: loads a seed into the in-memory store and calls a job (see README).
package host;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.FieldInfo;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Background;
import kd.bos.standin.FormRecorder;
import kd.bos.standin.Store;

/** {@code host.Main <seed.json> <class> <method> [<arg as JSON> ...]} */
public class Main {
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: host.Main <seed.json> <class> <method> [<arg as JSON> ...]");
            throw new IllegalArgumentException("seed file, class and method are required");
        }
        Store.loadSeedFile(args[0]);
        Class<?> cls = Class.forName(args[1]);
        String[] jsonArgs = Arrays.copyOfRange(args, 3, args.length);
        FormRecorder form = new FormRecorder();
        boolean[] formUsed = {false};
        Method method = null;
        Object[] callArgs = null;
        RuntimeException convertError = null;
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(args[2]) || m.getParameterCount() != jsonArgs.length) {
                continue;
            }
            try {
                callArgs = convert(m, jsonArgs, form, formUsed);
                method = m;
                break;
            } catch (RuntimeException e) {
                convertError = e;
            }
        }
        Object target = null;
        if (method == null && jsonArgs.length > 0) {
            // a task that takes its arguments in its constructor (e.g. a Runnable): make it with them, call the method with none
            for (Constructor<?> c : cls.getConstructors()) {
                if (c.getParameterCount() == jsonArgs.length) {
                    try {
                        Object[] ctorArgs = convert(c, jsonArgs, form, formUsed);
                        method = cls.getMethod(args[2]);
                        target = c.newInstance(ctorArgs);
                        callArgs = new Object[0];
                        break;
                    } catch (RuntimeException | NoSuchMethodException e) {
                        convertError = new IllegalArgumentException(e);
                    }
                }
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no public method " + args[1] + "." + args[2] + " with " + jsonArgs.length
                    + " parameters that takes these arguments", convertError);
        }
        if (target == null && !Modifier.isStatic(method.getModifiers())) {
            Constructor<?> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            target = ctor.newInstance();
        }
        method.setAccessible(true);
        Map<String, List<Map<String, Object>>> before = Store.copyAll();
        String[] argsBefore = new String[callArgs.length];
        for (int i = 0; i < callArgs.length; i++) {
            argsBefore[i] = json(callArgs[i]);
        }
        Object result = null;
        Throwable error = null;
        try {
            result = method.invoke(target, callArgs);
        } catch (InvocationTargetException e) {
            error = e.getTargetException();
        }
        Background.awaitAll();
        Map<String, List<Map<String, Object>>> after = Store.copyAll();
        OUT.println(error == null ? "result: " + json(result) : "error: " + error);
        // an argument list or map the call filled (an out-parameter such as a list of differences)
        for (int i = 0; i < callArgs.length; i++) {
            if ((callArgs[i] instanceof Collection || callArgs[i] instanceof Map) && !json(callArgs[i]).equals(argsBefore[i])) {
                OUT.println("argument " + (i + 1) + " after the call: " + json(callArgs[i]));
            }
        }
        printChanges(before, after);
        if (formUsed[0]) {
            OUT.println("ui notifications: " + json(form.notifications));
            OUT.println("ui pageCache: " + json(form.pageCache));
            if (!form.shownForms.isEmpty()) {
                OUT.println("ui shown forms: " + json(form.shownForms));
            }
            OUT.println("ui cancel: " + form.operationArgs.isCancel());
        }
        if (error != null) {
            throw new IllegalStateException("the call failed", error);
        }
    }

    private static Object[] convert(java.lang.reflect.Executable m, String[] jsonArgs, FormRecorder form, boolean[] formUsed) {
        Class<?>[] types = m.getParameterTypes();
        Type[] generic = m.getGenericParameterTypes();
        Object[] out = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            String text = jsonArgs[i].trim();
            Class<?> t = types[i];
            if (t == IFormView.class || t == IDataModel.class || t == IPageCache.class || t == FormRecorder.class
                    || t == BeforeDoOperationEventArgs.class || t == FormShowParameter.class) {
                fillForm(form, text);
                formUsed[0] = true;
                out[i] = t == BeforeDoOperationEventArgs.class ? form.operationArgs
                        : t == FormShowParameter.class ? form.showParameter : form;
            } else if (t == String.class && !text.startsWith("\"") && !"null".equals(text)) {
                out[i] = jsonArgs[i];
            } else if (t == DynamicObject.class) {
                out[i] = load(JSON.parseObject(text));
            } else if (t == DynamicObject[].class || (Collection.class.isAssignableFrom(t) && elementType(generic[i]) == DynamicObject.class)) {
                List<DynamicObject> list = new ArrayList<>();
                JSONArray arr = JSON.parseArray(text);
                for (int k = 0; arr != null && k < arr.size(); k++) {
                    list.add(load(arr.getJSONObject(k)));
                }
                out[i] = t.isArray() ? list.toArray(new DynamicObject[0]) : list;
            } else {
                out[i] = JSON.parseObject(text, generic[i]);
                if (out[i] == null && t.isPrimitive()) {
                    throw new IllegalArgumentException("null for a " + t + " parameter");
                }
            }
        }
        return out;
    }

    private static Type elementType(Type t) {
        return t instanceof ParameterizedType ? ((ParameterizedType) t).getActualTypeArguments()[0] : null;
    }

    private static DynamicObject load(JSONObject ref) {
        if (ref == null) {
            return null;
        }
        DynamicObject o = BusinessDataServiceHelper.loadSingle(ref.get("id"), ref.getString("entity"));
        if (o == null) {
            throw new IllegalArgumentException("no " + ref.getString("entity") + " with id " + ref.get("id") + " in the seed");
        }
        return o;
    }

    /** The UI arguments of one call share one form; each JSON argument adds what it gives. */
    private static void fillForm(FormRecorder form, String text) {
        JSONObject j = "null".equals(text) ? null : JSON.parseObject(text);
        if (j == null) {
            return;
        }
        if (j.containsKey("entity")) {
            form.dataEntity = load(j);
        }
        Object rows = j.get("selectRows");
        if (rows instanceof JSONArray) {
            form.defaultSelectRows = ((JSONArray) rows).toJavaObject(int[].class);
        } else if (rows instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) rows).entrySet()) {
                form.<kd.bos.form.control.EntryGrid>getControl(e.getKey())
                        .setSelectRows(((JSONArray) e.getValue()).toJavaObject(int[].class));
            }
        }
        if (j.containsKey("appId")) {
            form.showParameter.setAppId(j.getString("appId"));
        }
        if (j.containsKey("formId")) {
            form.showParameter.setFormId(j.getString("formId"));
        }
        JSONObject cache = j.getJSONObject("pageCache");
        if (cache != null) {
            for (Map.Entry<String, Object> e : cache.entrySet()) {
                Object v = e.getValue();
                form.put(e.getKey(), v == null || v instanceof String ? (String) v : JSON.toJSONString(v));
            }
        }
    }

    private static void printChanges(Map<String, List<Map<String, Object>>> before, Map<String, List<Map<String, Object>>> after) {
        TreeSet<String> entities = new TreeSet<>(before.keySet());
        entities.addAll(after.keySet());
        for (String entity : entities) {
            Map<String, Map<String, Object>> old = byId(before.get(entity));
            Map<String, Map<String, Object>> now = byId(after.get(entity));
            for (Map.Entry<String, Map<String, Object>> e : now.entrySet()) {
                Map<String, Object> was = old.get(e.getKey());
                if (was == null) {
                    OUT.println(entity + " added: " + json(e.getValue()));
                } else if (!same(was, e.getValue())) {
                    Map<String, Object> diff = new LinkedHashMap<>();
                    TreeSet<String> keys = new TreeSet<>(was.keySet());
                    keys.addAll(e.getValue().keySet());
                    for (String k : keys) {
                        if (!same(was.get(k), e.getValue().get(k))) {
                            diff.put(k, Arrays.asList(was.get(k), e.getValue().get(k)));
                        }
                    }
                    OUT.println(entity + " changed " + e.getKey() + " (field: [before, after]): " + json(diff));
                }
            }
            for (Map.Entry<String, Map<String, Object>> e : old.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    OUT.println(entity + " deleted: " + json(e.getValue()));
                }
            }
        }
    }

    /** Deep equality with decimals compared by value. */
    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof Map && b instanceof Map) {
            Map<?, ?> x = (Map<?, ?>) a;
            Map<?, ?> y = (Map<?, ?>) b;
            java.util.Set<Object> keys = new java.util.HashSet<>(x.keySet());
            keys.addAll(y.keySet());
            for (Object k : keys) {
                if (!same(x.get(k), y.get(k))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof List && b instanceof List) {
            List<?> x = (List<?>) a;
            List<?> y = (List<?>) b;
            if (x.size() != y.size()) {
                return false;
            }
            for (int i = 0; i < x.size(); i++) {
                if (!same(x.get(i), y.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return Objects.equals(a, b);
    }

    private static Map<String, Map<String, Object>> byId(List<Map<String, Object>> rows) {
        Map<String, Map<String, Object>> m = new LinkedHashMap<>();
        if (rows != null) {
            for (Map<String, Object> r : rows) {
                m.put(String.valueOf(r.get("id")), r);
            }
        }
        return m;
    }

    private static String json(Object value) {
        return JSON.toJSONString(plain(value, 0), SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteBigDecimalAsPlain, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** Maps, lists, numbers, text and dates only: DynamicObjects as their rows, other beans by their getters. */
    private static Object plain(Object v, int depth) {
        if (depth > 30) {
            return String.valueOf(v);
        }
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character) {
            return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros() : v;
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Date) {
            String full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return full.endsWith(" 00:00:00") ? full.substring(0, 10) : full;
        }
        if (v instanceof kd.bos.algo.DataSet) {
            // a DataSet as its rows, each field name to value
            kd.bos.algo.DataSet ds = (kd.bos.algo.DataSet) v;
            String[] names = ds.getRowMeta().getFieldNames();
            List<Object> l = new ArrayList<>();
            for (kd.bos.algo.Row row : ds.copy()) {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int i = 0; i < names.length; i++) {
                    m.put(names[i], plain(row.get(i), depth + 1));
                }
                l.add(m);
            }
            return l;
        }
        if (v instanceof DynamicObject) {
            return plain(((DynamicObject) v).toRaw(), depth + 1);
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), plain(e.getValue(), depth + 1));
            }
            return m;
        }
        if (v instanceof Collection || v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            if (v instanceof Collection) {
                for (Object o : (Collection<?>) v) {
                    l.add(plain(o, depth + 1));
                }
            } else {
                for (int i = 0; i < Array.getLength(v); i++) {
                    l.add(plain(Array.get(v, i), depth + 1));
                }
            }
            return l;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        for (FieldInfo f : TypeUtils.computeGetters(v.getClass(), null)) {
            try {
                m.put(f.name, plain(f.get(v), depth + 1));
            } catch (ReflectiveOperationException | RuntimeException e) {
                m.put(f.name, String.valueOf(e));
            }
        }
        return m.isEmpty() ? String.valueOf(v) : m;
    }
}
