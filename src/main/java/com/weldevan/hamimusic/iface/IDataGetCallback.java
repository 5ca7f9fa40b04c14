/*
 * Callback that receives one untyped data object through getData.
 */
package com.weldevan.hamimusic.iface;

public interface IDataGetCallback {
    void getData(Object data);
}
