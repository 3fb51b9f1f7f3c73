/*
 * Checks SignalSingleton's listener and callback lists. Adding the same object twice gives one
 * delivery. Each state type reaches its matching listener method, and an unknown type reaches
 * none. Removal stops delivery. onDestroy empties both lists, after which getInstance still gives
 * an instance that works. Listener records each call as text, so whole call sequences can be
 * compared.
 */
package com.fenrotix.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignalTest {
    /** A state listener that writes down which of its calls came, with what. */
    private static class Listener implements ISignalStateEventListener {
        final List<String> calls = new ArrayList<String>();

        @Override
        public void onStateEventStart(SignalStateEvent event, Object object) {
            calls.add("start " + object);
        }

        @Override
        public void onStateEventCompleted(SignalStateEvent event, Object object) {
            calls.add("completed " + object);
        }

        @Override
        public void onStateExceptionError(SignalStateEvent event, Object object) {
            calls.add("exception " + object);
        }
    }

    @Test
    public void listenersAndCallbacksAreAddedNotifiedAndRemoved() {
        SignalSingleton signal = SignalSingleton.getInstance();
        Listener first = new Listener();
        Listener second = new Listener();
        final List<Object> called = new ArrayList<Object>();
        ISignalCallbackFunction callback = new ISignalCallbackFunction() {
            @Override
            public void callBackFunction(Object object) {
                called.add(object);
            }
        };

        signal.addStateEventListener(first);
        // Added twice, yet the expected calls below hold one of each, so a repeated add is
        // ignored.
        signal.addStateEventListener(first);
        signal.addStateEventListener(second);
        signal.addCallbackFunction(callback);
        // The same holds for callbacks: called ends with one "a", not two.
        signal.addCallbackFunction(callback);
        signal.dispatchStateEvent(new SignalStateEvent(SignalStateEvent.STATE_START), 1);
        signal.dispatchStateEvent(new SignalStateEvent(SignalStateEvent.STATE_COMPLETED), 2);
        signal.dispatchStateEvent(new SignalStateEvent(SignalStateEvent.STATE_EXCEPTION), 3);
        // A state type the signal does not know reaches no listener method.
        signal.dispatchStateEvent(new SignalStateEvent("other"), 4);
        signal.notifyCallback("a");
        assertEquals("[start 1, completed 2, exception 3]", first.calls.toString());
        // Both listeners get the same calls in the same order.
        assertEquals(first.calls, second.calls);
        assertEquals("[a]", called.toString());

        signal.removeStateEventListener(first);
        signal.removeCallbackFunction(callback);
        signal.dispatchStateEvent(new SignalStateEvent(SignalStateEvent.STATE_START), 5);
        signal.notifyCallback("b");
        assertEquals(3, first.calls.size());
        // second keeps getting events after first is removed.
        assertEquals("start 5", second.calls.get(3));
        assertEquals("[a]", called.toString());

        // onDestroy drops everyone, and the next getInstance is a fresh signal
        signal.addCallbackFunction(callback);
        signal.onDestroy();
        signal.dispatchStateEvent(new SignalStateEvent(SignalStateEvent.STATE_START), 6);
        signal.notifyCallback("c");
        // After onDestroy, second got no event 6, and the callback got no "c".
        assertEquals(4, second.calls.size());
        assertEquals("[a]", called.toString());
        SignalSingleton fresh = SignalSingleton.getInstance();
        // The callback has to be added again to the instance obtained after onDestroy.
        fresh.addCallbackFunction(callback);
        fresh.notifyCallback("d");
        assertEquals("[a, d]", called.toString());
        // Repeated getInstance calls give the same object until the next onDestroy.
        assertSame(fresh, SignalSingleton.getInstance());
        // Destroyed at the end so no listener or callback carries over into other tests.
        fresh.onDestroy();
    }
}
