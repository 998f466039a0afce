/*
 * Stand-in for FileDownloader (not served by any registry here), under the names the app calls:
 * s is the downloader, m the listener and a_2 a download task. It downloads for real with OkHttp.
 */
package com.liulishuo.filedownloader;

import android.content.Context;

import okhttp3.OkHttpClient;

public class s {
    private static s instance;

    /** Sets the downloader up when the application starts. */
    public static void a(Context context) {
        a();
    }

    public static s a() {
        if (instance == null) {
            instance = new s();
        }
        return instance;
    }

    /** A new task for url, with a client built now, under the proxy and trust settings of now. */
    public a_2 a(String url) {
        return new a_2(new OkHttpClient(), url);
    }
}
