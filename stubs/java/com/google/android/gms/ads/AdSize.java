/*
 * Stand-in for Google Mobile Ads (not served by any registry here): a plain stand-in, ads never load.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
