// Stand-in for the host platform's registrations: class lists read from JSON files on the classpath
// (events.json: event -> subscriber classes; plugins.json: extension point -> plugin classes), and calls by
// reflection.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Registry {
    private Registry() {
    }

    /** The class names listed under the key in every file of that name on the classpath. */
    public static List<String> classes(String resource, String key) {
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(resource);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    JSONArray list = json == null ? null : json.getJSONArray(key);
                    if (list != null) {
                        names.addAll(list.toJavaList(String.class));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
        return names;
    }

    public static Object instance(String className) {
        try {
            Class<?> cls = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            java.lang.reflect.Constructor<?> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make " + className + ": " + e, e);
        }
    }

    /** Calls the public method of that name and argument count, statically or on a no-arg instance. */
    public static Object call(Class<?> cls, Object target, String method, Object... args) {
        int n = args == null ? 0 : args.length;
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == n) {
                Object on = Modifier.isStatic(m.getModifiers()) ? null
                        : target != null ? target : instance(cls.getName());
                try {
                    return m.invoke(on, args);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getTargetException();
                    throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new IllegalStateException("cannot call " + cls.getName() + "." + method + ": " + e, e);
                }
            }
        }
        throw new IllegalStateException("no public method " + cls.getName() + "." + method + " with " + n + " arguments");
    }
}
