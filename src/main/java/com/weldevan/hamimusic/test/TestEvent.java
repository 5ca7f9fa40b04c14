/*
 * Declares an inner listener that logs each event result, and each progress callback with its
 * percentage, at error level under the "@@@" tag.
 */
package com.weldevan.hamimusic.test;

import android.util.Log;

import com.weldevan.hamimusic.event.base.Event;
import com.weldevan.hamimusic.event.iface.IEventCallback;

public class TestEvent {

    class EventLogCallback implements IEventCallback{
        @Override
        public void result(Event event, Object obj) {
            Log.e("@@@", "TestEvent receives result");
        }

        @Override
        public void progress(Event event, int percentage, String filename) {
            Log.e("@@@", "TestEvent receives progress: " + percentage);
        }
    }
}
