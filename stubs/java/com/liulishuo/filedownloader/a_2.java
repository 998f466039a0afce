/*
 * Stand-in for FileDownloader (not served by any registry here), under the names the app calls:
 * s is the downloader, m the listener and a_2 a download task. It downloads for real with OkHttp.
 */
package com.liulishuo.filedownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class a_2 {
    private final OkHttpClient client;
    private final String url;
    private String path;
    private m listener;

    a_2(OkHttpClient client, String url) {
        this.client = client;
        this.url = url;
    }

    /** Sets the file to download to. */
    public a_2 a(String path) {
        this.path = path;
        return this;
    }

    public a_2 a(m listener) {
        this.listener = listener;
        return this;
    }

    /** The file downloaded to. */
    public String k() {
        return path;
    }

    /** Starts the download on its own thread and returns its id. */
    public int c() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }, "FileDownloader").start();
        return url.hashCode();
    }

    private void download() {
        File file = new File(path);
        File part = new File(path + ".temp");
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            int total = (int) response.body().contentLength();
            listener.a(this, response.header("ETag"), false, 0, total);
            int soFar = 0;
            int reported = 0;
            try (InputStream in = response.body().byteStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                for (int len = in.read(buffer); len != -1; len = in.read(buffer)) {
                    out.write(buffer, 0, len);
                    soFar += len;
                    if (soFar - reported >= 512 * 1024) {
                        reported = soFar;
                        listener.a(this, soFar, total);
                    }
                }
            }
            listener.a(this, soFar, total);
            if (!part.renameTo(file)) {
                throw new IOException("Cannot move the download to " + path);
            }
            listener.a(this);
        } catch (Exception e) {
            part.delete();
            listener.a(this, e);
        }
    }
}
