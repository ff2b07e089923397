// Stand-in for the host platform's class of this name: the extension plugins registered for an extension point
// in plugins.json on the classpath ({"<extension point>": ["<class>", ...]}); none are registered by default.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.standin.Registry;

public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    private PluginProxy() {
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        PluginProxy<T> proxy = new PluginProxy<>();
        for (String cls : Registry.classes("plugins.json", extPointName)) {
            proxy.plugins.add(type.cast(Registry.instance(cls)));
        }
        if (proxy.plugins.isEmpty() && defaultPlugin != null) {
            proxy.plugins.add(defaultPlugin);
        }
        return proxy;
    }

    /** Calls each plugin (the registered ones replace the default) and returns their results in order. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
