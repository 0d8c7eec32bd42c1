/*
 * Checks EventCentre delivery from a worker thread: an event sent off the main thread reaches
 * listeners only once the main looper runs, and it runs on that looper. The listener heard is
 * registered for A twice, yet it is called once. While delivering, it unregisters gone, which was
 * registered after it, and gone then never sees the event.
 */
package com.bririlin.selvevio.common.event;

import android.os.Bundle;
import android.os.Looper;

import com.bririlin.stubs.AppTestRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventCentreTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void workerEventReachesListenerOnMainThreadAndNotUnregisteredOne() throws Exception {
        final EventCentre centre = new EventCentre();
        final List<String> got = new ArrayList<String>();
        final EventListener gone = new EventListener() {
            @Override
            public void handleEvent(Event e) {
                got.add("gone");
            }
        };
        EventListener heard = new EventListener() {
            @Override
            public void handleEvent(Event e) {
                // Records the type, the N property read as a long although it was stored as an
                // int, and whether the call runs on the main looper.
                got.add(e.getType() + ":" + e.getLongProperty("N") + ":" + (Looper.myLooper() == Looper.getMainLooper()));
                centre.unregisterEventListener(gone); // unregistering during delivery
            }
        };
        centre.registerEventListener(heard, "A", "B");
        centre.registerEventListener(heard, "A");
        centre.registerEventListener(gone, "A");

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle b = new Bundle();
                b.putInt("N", 7);
                centre.send("A", b);
            }
        });
        worker.start();
        // Joined so that send has returned; the still-empty list then shows that delivery is
        // posted to the main looper, not run on the sending thread.
        worker.join();
        assertTrue(got.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one entry: the double registration of heard yields a single call, and removing
        // gone during delivery keeps it from being called.
        assertEquals("[A:7:true]", got.toString());
    }
}
