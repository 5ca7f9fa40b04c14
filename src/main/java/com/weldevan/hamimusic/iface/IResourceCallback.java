/*
 * Callback told when an image starts loading and when its bitmap arrives.
 */
package com.weldevan.hamimusic.iface;

import android.graphics.Bitmap;

public interface IResourceCallback {
    public void onLoading(IResourceBean bean);

    public void onLoaded(Bitmap bitmap, IResourceBean bean);
}
