package com.minolia.overseas.callback;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each event to the attached listeners' methods annotated with @Callback for that event,
 * with (code) or (code, data) as the method's parameters ask.
 */
public class Publisher {
    private static final Publisher publisher = new Publisher();
    private final List<BaseListener> listeners = new CopyOnWriteArrayList<>();

    public static Publisher instance() {
        return publisher;
    }

    public void attach(BaseListener listener) {
        listeners.add(listener);
    }

    public void detach(BaseListener listener) {
        listeners.remove(listener);
    }

    public void publish(int event, int code) {
        publish(event, code, null);
    }

    public void publish(int event, int code, String data) {
        for (BaseListener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                Callback callback = method.getAnnotation(Callback.class);
                if (callback == null || callback.event() != event) {
                    continue;
                }
                try {
                    // listeners are often anonymous classes, whose public methods still need this
                    method.setAccessible(true);
                    if (method.getParameterTypes().length == 1) {
                        method.invoke(listener, code);
                    } else {
                        method.invoke(listener, code, data);
                    }
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
