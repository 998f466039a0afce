/*
 * Stand-in for Umeng analytics (not served by any registry here): a plain stand-in that collects nothing.
 */
package com.umeng.analytics;

public class MobclickAgent {
    public enum PageMode {
        AUTO
    }

    public static void setPageCollectionMode(PageMode mode) {
    }
}
