/*
 * Runs the on-device GCC toolchain on a dedicated background thread and reports each stage to a
 * listener on the main thread. compileFiles stores the sources and output name in fields and posts
 * message 1. The worker then checks that the toolchain directories exist and that gcc --version
 * exits with 0; if so, the main thread posts message 2, which runs the real compile with the
 * stored fields. compileSnippet first writes the text to default.c and then takes the same path
 * with output name "default". Because sources and output name live in shared fields that are read
 * only when message 2 runs, a second compileFiles before that point replaces what the first one
 * compiles.
 */
package coding.yu.ccompiler.helper;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import coding.yu.ccompiler.util.FileUtils;
import coding.yu.ccompiler.util.ProcessRunner;
import coding.yu.ccompiler.util.ToolchainInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GCC线程封装
 *
 * <p>示例
 * <pre>
 * GccCompiler compiler = GccCompiler.getInstance(mContext);
 * compiler.setListener(new CompilerListener{xxx});
 * compiler.compileSnippet("xxx");
 * </pre>
 */
public class GccCompiler {

    private Context appContext;
    /**
     * Written by compileFiles on the caller's thread and read by runCompile on the worker thread.
     */
    private List<File> sourceFiles;
    private String outputName;
    private CompilerListener listener;
    /**
     * Started in the constructor and kept for the singleton's lifetime; every version check and
     * compile process runs on it one at a time.
     */
    private final HandlerThread compilerThread;
    private final WorkHandler workHandler;// 类中类，不能是静态类
    private final Handler mainHandler; // 主线程Handler

    private static GccCompiler instance;

    public static GccCompiler getInstance(Context context) {
        if (instance == null) {
            instance = new GccCompiler(context);
        }
        return instance;
    }

    private GccCompiler(Context context) {
        // Keeps only the application context, so the long-lived singleton holds no Activity.
        this.appContext = context.getApplicationContext();
        this.compilerThread = new HandlerThread("GccCompilerThread");
        this.compilerThread.start();
        this.workHandler = new WorkHandler(this.compilerThread.getLooper());
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void setListener(CompilerListener listener) {
        this.listener = listener;
    }

    public void compileSnippet(String source) {
        // Message 10 carries the source text as obj to compileDefault on the worker thread.
        this.workHandler.obtainMessage(10, source)
                .sendToTarget();
    }

    /**
     * Each snippet overwrites the same default.c in the files directory. An IOException while
     * writing is reported as a compile failure, and nothing is compiled.
     */
    private void compileDefault(String source) {
        try {
            String sourcePath = this.appContext.getFilesDir()
                    .getAbsolutePath() + "/default.c";
            FileUtils.writeText(sourcePath, source);

            File sourceFile = new File(sourcePath);
            this.compileFile(sourceFile, "default");
        } catch (final IOException e) {
            e.printStackTrace();
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onCompileFailed(e.toString());
                    }
                }
            });
        }
    }

    public void compileFile(File sourceFile, String appName) {
        List<File> files = new ArrayList<>();
        files.add(sourceFile);
        compileFiles(files, appName);
    }

    /**
     * The list reference is stored as given, so changing the list before the compile starts
     * changes what gets compiled.
     */
    public void compileFiles(List<File> sourceFiles, String appName) {
        this.sourceFiles = sourceFiles;
        this.outputName = appName;
        this.workHandler.obtainMessage(1)
                .sendToTarget();
    }

    private void checkCompiler() {
        String path = System.getenv("PATH");

        String compilerPath = GccInstallHelper.getInstance(this.appContext)
                .getGccDir() + "/gcc/bin";
        String tripletPath = GccInstallHelper.getInstance(this.appContext)
                .getGccDir() + "/gcc/" + ToolchainInfo.getToolchainTriple() + "/bin";
        File tripletPathDir = new File(tripletPath);
        File compilerPathDir = new File(compilerPath);
        // Both the bin directory and the target-specific bin directory must exist; otherwise
        // onUnavailable is posted and no process is started.
        if (!(tripletPathDir.exists() && compilerPathDir.exists())) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onUnavailable();
                    }
                }
            });
            return;
        }

        // 判断GCC是否有效
        String triplet = ToolchainInfo.getToolchainTriple();
        // Example: with gcc dir "/d" and triple "t", the command is "./d/gcc/bin/t-gcc".
        final String command = "." + compilerPath + "/" + triplet + "-gcc";
        final List<String> arguments = new ArrayList<>();
        arguments.add("--version");

        String tmpDir = GccInstallHelper.getInstance(this.appContext)
                .getGccDir() + "/gcc/tmpdir";
        // The toolchain directories go before the inherited PATH so their programs are found
        // first.
        final String searchPath = GccInstallHelper.getInstance(this.appContext)
                .getGccDir() + ":" + compilerPath + ":" + tripletPath + ":" + path;

        Map<String, String> env = new HashMap<>();
        env.put("TEMP", tmpDir);
        env.put("PATH", searchPath);

        final ProcessRunner.ProcessResult result = ProcessRunner.execProcess(command,
                arguments,
                env);
        // The result is handled on the main thread. Message 2 is sent before onReady is called,
        // yet onStart still follows onReady, because runCompile posts onStart back to the main
        // thread later.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result.exitCode == 0) {
                    // GCC状态正常
                    workHandler.obtainMessage(2)
                            .sendToTarget();
                    if (listener != null) {
                        listener.onReady();
                    }
                } else if (listener != null) {
                    // GCC不可用
                    listener.onUnavailable();
                }
            }
        });
    }

    /**
     * With sources a.c and b.c and the name "app", the arguments are the absolute paths of a.c and
     * b.c, then -w -pie -std=c99 -lz -ldl -lm -llog -o <gcc dir>/app. The binary is therefore
     * written inside the gcc directory.
     */
    private void runCompile(List<File> sourceFiles, String appName) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStart();
                }
            }
        });

        String path = System.getenv("PATH");

        String compilerPath = GccInstallHelper.getInstance(this.appContext)
                .getGccDir() + "/gcc/bin";
        String tripletPath = GccInstallHelper.getInstance(this.appContext)
                .getGccDir() + "/gcc/" + ToolchainInfo.getToolchainTriple() + "/bin";

        final String outputPath = GccInstallHelper.getInstance(this.appContext)
                .getGccDir() + "/" + appName;
        final String command = "." + compilerPath + "/" + ToolchainInfo.getToolchainTriple() + "-gcc";

        final List<String> arguments = new ArrayList<>();
        for (int i = 0; i < sourceFiles.size(); ++i) {
            arguments.add(sourceFiles.get(i)
                    .getAbsolutePath());
        }
        arguments.add("-w"); // 忽略警告
        arguments.add("-pie");
        arguments.add("-std=c99");
        arguments.add("-lz");
        arguments.add("-ldl");
        arguments.add("-lm");
        arguments.add("-llog");
        arguments.add("-o");
        arguments.add(outputPath);

        String tmpDir = GccInstallHelper.getInstance(this.appContext)
                .getGccDir() + "/gcc/tmpdir";
        final String searchPath = GccInstallHelper.getInstance(this.appContext)
                .getGccDir() + ":" + compilerPath + ":" + tripletPath + ":" + path;

        Map<String, String> env = new HashMap<>();
        env.put("TEMP", tmpDir);
        env.put("PATH", searchPath);

        // 运行编译命令
        final ProcessRunner.ProcessResult result = ProcessRunner.execProcess(command,
                arguments,
                env);
        // 在主线程回调
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result.exitCode == 0) {
                    // 给予执行权限
                    ProcessRunner.makeExecutable(new File(outputPath));
                    if (listener != null) {
                        listener.onCompiled(outputPath);
                    }
                } else if (listener != null) {
                    // The failure text is the process output returned by ProcessRunner.
                    listener.onCompileFailed(result.getOutput());
                }
            }
        });
    }

    /**
     * All methods are called on the main thread. A run that reaches the toolchain check gives
     * onReady or onUnavailable, then onStart, then onCompiled or onCompileFailed.
     */
    public interface CompilerListener {
        /**
         * 确认GCC可用时调用
         */
        void onReady();

        /**
         * 当GCC状态不可用时调用
         */
        void onUnavailable();

        /**
         * 正式调用编译器前
         */
        void onStart();

        /**
         * 编译成功
         */
        void onCompiled(String outputPath);

        /**
         * 编译失败
         */
        void onCompileFailed(String error);
    }

    // java的内部类有一个指向外部类对象的引用
    class WorkHandler extends Handler {
        // 运行在编译线程的Looper上
        private WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 1 checks the toolchain, 2 compiles the stored sources, and 10 writes and
            // compiles a snippet; other codes are ignored.
            if (msg.what == 1) {
                checkCompiler();
            }
            if (msg.what == 2) {
                runCompile(sourceFiles, outputName);
            }
            if (msg.what == 10) {
                compileDefault((String) msg.obj);
            }
        }
    }
}
