/*
 * Keeps a process-wide static registry with at most one observer per event type. Registering a
 * second observer for the same type replaces the first.
 */
package org.aldevan.taro.logic.observers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

public final class EventObservers {

    public enum EventType {
        TASK_COMPLETED, JOB_SAVED
    }

    public static abstract class EventObserver implements Observer {
    }

    private EventObservers() {
    }

    private static Map<EventType, EventObserver> sObservers = new HashMap<EventType, EventObserver>();

    public static void register(EventType eventType, EventObserver eventObserver) {
        sObservers.put(eventType, eventObserver);
    }

    public static void unRegister(EventObserver eventObserver) {
        // Removes every entry whose value is this observer, since one observer may be registered
        // for several types.
        sObservers.values().removeAll(Collections.singleton(eventObserver));
    }

    public static EventObserver getEventObserver(EventType eventType) {
        // Returns null when nothing is registered for the type.
        return sObservers.get(eventType);
    }

}
