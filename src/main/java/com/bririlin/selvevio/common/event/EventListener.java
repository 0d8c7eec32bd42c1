package com.bririlin.selvevio.common.event;

/**
 * Receives the events of the types it is registered for with an {@link EventCentre}, on the main
 * thread.
 */
public interface EventListener {

    /**
     * Runs on the main thread. A send from that thread waits until this returns.
     */
    void handleEvent(Event e);
}
