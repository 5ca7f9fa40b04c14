/*
 * Callback that receives an event's final result and its tagged progress updates.
 */
package com.weldevan.hamimusic.event.iface;

import com.weldevan.hamimusic.event.base.Event;

public interface IEventCallback {
    public void result(Event event, Object result);

    public void progress(Event event, int progress, String tag);
}
