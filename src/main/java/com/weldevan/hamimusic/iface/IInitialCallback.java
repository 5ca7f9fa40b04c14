/*
 * Callback told that initialisation finished, with an integer state value.
 */
package com.weldevan.hamimusic.iface;

public interface IInitialCallback {
    public void initialFinish(int state);
}
