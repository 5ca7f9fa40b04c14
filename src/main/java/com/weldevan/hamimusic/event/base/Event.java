/*
 * Base request object carrying a payload object, a signature, a delay, callbacks and sub-events.
 * The signature defaults to the runtime class's simple name and decides equality, and addSubEvent
 * relies on that equality to keep one sub-event per signature.
 */
package com.weldevan.hamimusic.event.base;

import com.weldevan.hamimusic.event.iface.IEventCallback;

import java.util.ArrayList;
import java.util.List;

public class Event {
	Object mObj;
	String mSignature = "";
	long mDelay = 0;
	public int timeout = 13000;
	public String account = null;
	List<IEventCallback> mCallbacks = new ArrayList<IEventCallback>();
	protected List<Event> mSubEvents = new ArrayList<Event>();
	Event startEvent;

	protected Event() {
		// getClass gives the runtime class, so each subclass starts with its own name as
		// signature.
		mSignature = getClass().getSimpleName();
	}

	@Override
	public boolean equals(Object o) {
		// Events with equal signatures count as equal even when their data differ; anything else
		// falls back to identity.
		if (o instanceof Event) {
			Event event = (Event) o;
			if (event.getSignature().equals(mSignature)) {
				return true;
			}
		}
		return super.equals(o);
	}

	public void setObj(Object object) {
		mObj = object;
	}

	public Object getObject() {
		return mObj;
	}

	public void setSignature(String signature) {
		mSignature = signature;
	}

	public String getSignature() {
		return mSignature;
	}

	public void setDelay(long milliseconds) {
		mDelay = milliseconds;
	}

	/**
	 * A non-null list is adopted and shared with the caller; null empties the current list.
	 */
	public void setSubEvents(List<Event> subEvents) {
		if (subEvents != null) {
			mSubEvents = subEvents;
		} else {
			mSubEvents.clear();
		}
	}

	public void addSubEvent(Event event) {
		// Via equals, an event whose signature is already present is dropped.
		if (mSubEvents.contains(event) == false)
			mSubEvents.add(event);
	}

	public void addSubEvents(List<Event> events) {
		for (int i = 0; i < events.size(); i++) {
			addSubEvent(events.get(i));
		}
	}

	public void setCallback(IEventCallback callback) {
		if (callback != null) {
			// A fresh list is made, so a list handed earlier to setCallbacks is left unchanged.
			mCallbacks = new ArrayList<IEventCallback>();
			mCallbacks.add(callback);
		} else {
			mCallbacks.clear();
		}
	}

	public void setCallbacks(List<IEventCallback> callbacks) {
		if (callbacks != null) {
			mCallbacks = callbacks;
		} else {
			mCallbacks.clear();
		}
	}

	public void addCallback(IEventCallback callback) {
		// Unlike addSubEvent, duplicates are not filtered.
		mCallbacks.add(callback);
	}

	public void addCallbacks(List<IEventCallback> callbacks) {
		for (int i = 0; i < callbacks.size(); i++) {
			addCallback(callbacks.get(i));
		}
	}

	public long getDelay() {
		return mDelay;
	}

	public List<Event> getSubEvents() {
		return mSubEvents;
	}

	public List<IEventCallback> getCallbacks() {
		return mCallbacks;
	}
}
