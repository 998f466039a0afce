/*
 * Installs a GCC toolchain into the app's files directory as a chain of steps on a background
 * HandlerThread. requestInstall sends message 1, which either copies a large enough gcc.zip from
 * the external cache or downloads one with FileDownloader. Both routes send message 2, which
 * unzips the archive; on success it sends message 3, which marks the toolchain binaries
 * executable. Progress and failures reach the listener through posts to the main looper, so
 * listener methods run on the UI thread. initPaths must run before requestInstall, since every
 * step reads the paths it sets.
 */
package coding.yu.ccompiler.helper;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;

import coding.yu.ccompiler.util.FileUtils;
import coding.yu.ccompiler.util.ProcessRunner;
import coding.yu.ccompiler.util.ToolchainInfo;
import coding.yu.ccompiler.util.ZipUtils;

import java.io.File;
import java.io.IOException;

public class GccInstallHelper
{
    /**
     * Callbacks for each install stage, all delivered on the main thread; after a failed download
     * or unzip the matching error callback fires and no later step is sent.
     */
    public interface InstallListener
    {
        void onDownloadStart();
        void onDownloadProgress(int soFarBytes, int totalBytes);
        void onDownloadError();
        void onDownloadFinish();
        void onUnzipStart();
        void onUnzipFinish();
        void onUnzipError();
        void onInstallFinish();
        void onReady();
    }

    private static GccInstallHelper instance;
    private final HandlerThread installThread;
    private final InstallHandler installHandler;
    private final Handler mainHandler;
    private InstallListener listener;
    private Context context;
    /**
     * Set by checkAndDownload only when a download is needed, so it stays null until then; it
     * keeps its old value if no architecture check matches.
     */
    private String downloadUrl;
    private String internalZipPath;
    private String externalZipPath;
    private String gccDir;

    private GccInstallHelper(Context context)
    {
        this.context = context.getApplicationContext();
        installThread = new HandlerThread("GccInstallThread");
        installThread.start();
        installHandler = new InstallHandler(installThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static GccInstallHelper getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new GccInstallHelper(context);
        }
        return instance;
    }

    /**
     * internalZipPath and gccDir point into internal files storage. externalZipPath falls back to
     * an empty string when there is no external cache directory, so the exists() check on it
     * returns false instead of failing on null.
     */
    public void initPaths()
    {
        internalZipPath = context.getFilesDir().getAbsolutePath() + "/gcc.zip";
        gccDir = context.getFilesDir().getAbsolutePath();
        if (context.getExternalCacheDir() != null)
        {
            externalZipPath = context.getExternalCacheDir().getAbsolutePath() + "/gcc.zip";
        }
        else
        {
            externalZipPath = "";
        }

    }

    public String getGccDir()
    {
        return gccDir;
    }

    public void setListener(InstallListener listener)
    {
        this.listener = listener;
    }

    public String getDownloadUrl()
    {
        return downloadUrl;
    }

    public void requestInstall()
    {
        // Message 1 starts the chain; steps 2 and 3 are only sent from inside this helper after
        // the previous step succeeds.
        installHandler.obtainMessage(1).sendToTarget();
    }

    class InstallHandler extends Handler
    {
        private InstallHandler(Looper looper)
        {
            super(looper);
        }

        /**
         * Runs on installThread, so the copy, unzip and permission work never blocks the UI, and
         * the steps run strictly one after another.
         */
        @Override
        public void handleMessage(Message message)
        {
            // 1: check whether gcc.zip needs to be downloaded
            if (message.what == 1)
            {
                checkAndDownload();
            }

            // 2: unzip gcc
            if (message.what == 2)
            {
                File internalZipFile = new File(internalZipPath);
                // A missing archive, or a path that is a directory, is reported as an unzip error
                // and step 3 is never sent.
                if (!internalZipFile.exists() || !internalZipFile.isFile())
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (listener != null)
                            {
                                listener.onUnzipError();
                            }
                        }
                    });
                    return;
                }

                try
                {
                    ZipUtils.unzip(internalZipFile, gccDir);
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (listener != null)
                            {
                                listener.onUnzipFinish();
                            }
                        }
                    });
                    // Step 3 is queued only after a successful unzip, so permissions are set on
                    // files that were actually extracted.
                    installHandler.obtainMessage(3).sendToTarget();
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (listener != null)
                            {
                                listener.onUnzipError();
                            }
                        }
                    });
                }
            }

            // 3: install gcc
            if (message.what == 3)
            {
                makeToolchainExecutable();
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listener != null)
                        {
                            listener.onInstallFinish();
                            // Both callbacks fire together, back to back, in this order.
                            listener.onReady();
                        }
                    }
                });
            }
        }
    }

    /**
     * Prefers a local archive over the network. An external gcc.zip counts only if its size in
     * whole megabytes exceeds 20; it is then copied to internalZipPath and step 2 is queued
     * directly. If there is no such file, or the copy throws, the method falls through to the
     * download path.
     */
    private void checkAndDownload()
    {
        // check external gcc.zip file
        try
        {
            File externalZipFile = new File(externalZipPath);
            if (externalZipFile.exists() && externalZipFile.isFile())
            {
                // Integer division truncates: 21,495,808 bytes is 20 MB and is not used, while
                // 22,020,096 bytes is 21 MB and is.
                long fileSize = externalZipFile.length() / 1024 / 1024;
                if (externalZipFile.exists() && fileSize > 20)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (listener != null)
                            {
                                listener.onUnzipStart();
                            }
                        }
                    });
                    // onUnzipStart is posted before the copy and onDownloadFinish after it, so the
                    // UI sees the local copy through the same callbacks as a download.
                    FileUtils.copyFile(externalZipFile.getAbsolutePath(), internalZipPath);
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (listener != null)
                            {
                                listener.onDownloadFinish();
                            }
                        }
                    });
                    installHandler.obtainMessage(2).sendToTarget();
                    return;
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        //  download gcc.zip
        long random = System.currentTimeMillis() % 3 + 1;
        Log.i("GccInstallHelper", "Use Random Pick:GCC_C_" + random);

        // The three checks are independent, so if more than one is true, the last matching one
        // sets the URL.
        if (ToolchainInfo.isArmDevice())
        {
            downloadUrl = "https://code.example/builder/GCC_C_" + random + "/raw/master/arm/gcc.zip";
        }

        if (ToolchainInfo.isArm64Device())
        {
            downloadUrl = "https://code.example/builder/GCC_C_" + random + "/raw/master/aarch64/gcc.zip";
        }

        if (ToolchainInfo.isX86Device())
        {
            downloadUrl = "https://code.example/builder/GCC_C_" + random + "/raw/master/i686/gcc.zip";
        }

        // delete an old gcc.zip smaller than 20 MB
        if (internalZipPath != null)
        {
            File internalZipFile = new File(internalZipPath);
            long fileSize = internalZipFile.length() / 1024 / 1024;
            if (internalZipFile.exists() && fileSize < 20)
            {
                internalZipFile.delete();
            }
        }

        // download gcc.zip
        FileDownloader.getImpl().create(downloadUrl).setPath(internalZipPath).setListener(new FileDownloadSampleListener()
        {
            @Override
            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, final int soFarBytes, final int totalBytes)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listener != null)
                        {
                            listener.onDownloadStart();
                        }
                    }
                });
            }

            @Override
            protected void progress(BaseDownloadTask task, final int soFarBytes, final int totalBytes)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listener != null)
                        {
                            listener.onDownloadProgress(soFarBytes, totalBytes);
                        }
                    }
                });
            }

            @Override
            protected void completed(BaseDownloadTask task)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listener != null)
                        {
                            listener.onDownloadFinish();
                        }
                    }
                });
                // Sent from the downloader callback but handled on installThread, so unzipping
                // still runs off the main thread.
                installHandler.obtainMessage(2).sendToTarget();
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e)
            {
                // After an error no further step is sent; a new requestInstall restarts from step
                // 1.
                Log.i("GccInstallHelper", "error e:" + e.getMessage());
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listener != null)
                        {
                            listener.onDownloadError();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Marks three directories executable: gcc/bin, the triple-specific bin, and the libexec
     * directory for the current triple. All of them lie below gccDir, where step 2 unzipped the
     * archive.
     */
    private void makeToolchainExecutable()
    {
        File gccBinDir = new File(getGccDir() + "/gcc/bin");
        File gccTripleBinDir = new File(getGccDir() + "/gcc/" + ToolchainInfo.getToolchainTriple() + "/bin");
        File gccLibexecBinDir = new File(getGccDir() + "/gcc/libexec/gcc/" + ToolchainInfo.getToolchainTriple() + "/7.2.0");
        makeTreeExecutable(gccBinDir);
        makeTreeExecutable(gccTripleBinDir);
        makeTreeExecutable(gccLibexecBinDir);
    }

    /**
     * Walks depth-first, marking the directory itself and then every file and subdirectory under
     * it; a path that does not exist is only passed to makeExecutable and is not walked.
     */
    private void makeTreeExecutable(File file)
    {
        ProcessRunner.makeExecutable(file);
        if (file.exists())
        {
            File[] list = file.listFiles();
            if (list.length == 0)
            {
                return;
            }
            for (File item : list)
            {
                if (item.isDirectory())
                {
                    makeTreeExecutable(item);
                }
                else
                {
                    ProcessRunner.makeExecutable(item);
                }
            }
        }
    }

    /**
     * Empty implementations of every callback, so a caller can override only the stages it cares
     * about.
     */
    public static class InstallListenerAdapter implements InstallListener
    {
        @Override
        public void onDownloadStart()
        {

        }

        @Override
        public void onDownloadProgress(int soFarBytes, int totalBytes)
        {
        }

        @Override
        public void onDownloadError()
        {
        }

        @Override
        public void onDownloadFinish()
        {
        }

        @Override
        public void onUnzipStart()
        {
        }

        @Override
        public void onUnzipFinish()
        {
        }

        @Override
        public void onUnzipError()
        {
        }

        @Override
        public void onInstallFinish()
        {
        }

        @Override
        public void onReady()
        {
        }
    }
}
