// Stand-in for the host platform's class of this name: calls, on background threads, each subscriber class
// listed for the event in events.json on the classpath ({"<event>": ["<class>", ...]}). A subscriber has a
// no-arg constructor and a public handleEvent(String eventNumber, String json).
package kd.bos.servicehelper.workflow;

import kd.bos.standin.Background;
import kd.bos.standin.Registry;

public class EventServiceHelper {
    public static void triggerEventSubscribe(String eventNumber, String json) {
        for (String cls : Registry.classes("events.json", eventNumber)) {
            Background.submit(() -> {
                Object subscriber = Registry.instance(cls);
                Registry.call(subscriber.getClass(), subscriber, "handleEvent", eventNumber, json);
            });
        }
    }
}
