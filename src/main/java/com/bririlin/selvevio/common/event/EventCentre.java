package com.bririlin.selvevio.common.event;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers events to the listeners registered for their type. Listeners may be registered and
 * unregistered from any thread; events are always delivered on the main thread (at once when
 * sent from it, otherwise posted to it), each listener once, in registration order.
 */
public class EventCentre {

    private final Map<String, List<EventListener>> mListeners = new HashMap<String, List<EventListener>>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public void registerEventListener(EventListener listener, String... types) {
        synchronized (mListeners) {
            for (String type : types) {
                List<EventListener> listeners = mListeners.get(type);
                if (listeners == null) {
                    listeners = new ArrayList<EventListener>();
                    mListeners.put(type, listeners);
                }
                // A listener is kept once per type, so registering it twice does not deliver
                // events to it twice.
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
    }

    public void unregisterEventListener(String type, EventListener listener) {
        synchronized (mListeners) {
            List<EventListener> listeners = mListeners.get(type);
            if (listeners != null) {
                listeners.remove(listener);
            }
        }
    }

    /** Removes the listener from every type. */
    public void unregisterEventListener(EventListener listener) {
        synchronized (mListeners) {
            for (List<EventListener> listeners : mListeners.values()) {
                listeners.remove(listener);
            }
        }
    }

    public void send(String type) {
        send(type, null);
    }

    public void send(String type, Bundle extras) {
        final Event event = new Event(type, extras);
        // On the main thread, the listeners have run before send returns. From any other thread,
        // send returns at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(event);
                }
            });
        }
    }

    private void deliver(Event event) {
        List<EventListener> snapshot;
        synchronized (mListeners) {
            List<EventListener> listeners = mListeners.get(event.getType());
            if (listeners == null) {
                return;
            }
            // Delivery runs over a copy, so listeners can register or unregister while it runs.
            // The lock is not held while they run.
            snapshot = new ArrayList<EventListener>(listeners);
        }
        for (EventListener listener : snapshot) {
            // A listener unregistered by an earlier one during this delivery is skipped.
            synchronized (mListeners) {
                // Lists are emptied but never removed from the map, so get cannot return null
                // here.
                if (!mListeners.get(event.getType()).contains(listener)) {
                    continue;
                }
            }
            // Called without the lock, so a slow listener does not block registration from other
            // threads.
            listener.handleEvent(event);
        }
    }
}
