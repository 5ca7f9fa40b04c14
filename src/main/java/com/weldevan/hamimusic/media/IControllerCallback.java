/*
 * Callback interface whose implementers receive a single stop notification.
 */
package com.weldevan.hamimusic.media;

public interface IControllerCallback {
    void onStop();
}
