/*
 * Hooks a song player calls on prepare, completion, stop and error.
 */
package com.weldevan.hamimusic.media.iface;

public interface IMediaCallback {

    public void onPrepared();
    public void onCompleted();
    public void onStopped();
    public void onError();
}
