/*
 * Callback handed a list when loading completes or when the data changes.
 */
package com.weldevan.hamimusic.iface;

import java.util.List;

public interface IDataCallback {

    public void onComplete(List<?> list);

    public void onChanged(List<?> list);
}
