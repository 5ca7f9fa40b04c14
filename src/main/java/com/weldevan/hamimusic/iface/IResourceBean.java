/*
 * Describes an image source by local path, URL and cache signature, with a sample size and a
 * target width and height for each of the default, small and pad variants.
 */
package com.weldevan.hamimusic.iface;

public interface IResourceBean {

    public int getInSampleSize();

    public int getScaleWidth();

    public int getScaleHeight();

    public int getSmallInSampleSize();

    public int getSmallScaleWidth();

    public int getSmallScaleHeight();

    public int getPadInSampleSize();

    public int getPadScaleWidth();

    public int getPadScaleHeight();

    public String getUrl();

    public String getPath();

    public String getSignature();
}
