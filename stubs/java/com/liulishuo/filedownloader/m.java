/*
 * Stand-in for FileDownloader (not served by any registry here), under the names the app calls:
 * s is the downloader, m the listener and a_2 a download task. It downloads for real with OkHttp.
 */
package com.liulishuo.filedownloader;

/** Download listener, called on the task's thread. */
public abstract class m {
    /** Connected: the server answered, totalBytes is its length or -1. */
    protected abstract void a(a_2 task, String etag, boolean isContinue, int soFarBytes, int totalBytes);

    /** Progress. */
    protected abstract void a(a_2 task, int soFarBytes, int totalBytes);

    /** Completed: the file is at the task's path. */
    protected abstract void a(a_2 task);

    /** Failed. */
    protected abstract void a(a_2 task, Throwable e);
}
