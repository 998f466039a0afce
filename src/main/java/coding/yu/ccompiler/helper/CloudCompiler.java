/*
 * Sends C source and stdin text to remote compile services, trying up to three in a fixed order
 * until one responds. compile resets the retry position and posts message 1 to a Handler. Each
 * message 1 picks the next compiler code from retryCodes and posts it, and a network error from
 * the chosen compiler posts message 1 again, so failures walk down the list. A success or a
 * compile error ends the chain and is passed to the current callback on the Handler's thread. The
 * singleton keeps one callback and one retry position, so a new compile replaces the state of one
 * still running.
 */
package coding.yu.ccompiler.helper;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import coding.yu.ccompiler.web.api.RemoteCompileCallback;
import coding.yu.ccompiler.web.api.RemoteCompiler;
import coding.yu.ccompiler.web.impl.HttpRemoteCompiler;
import coding.yu.ccompiler.web.impl.RelayRemoteCompiler;
import coding.yu.ccompiler.web.impl.SocketRemoteCompiler;

import okhttp3.OkHttpClient;

/**
 * 云编译器调用帮助类，单例
 */
public class CloudCompiler {
    private static CloudCompiler instance;
    // 三个在线编译器
    private RemoteCompiler primaryCompiler, altCompiler, backupCompiler;
    // 编译Handler
    private CompileHandler handler;
    /**
     * Order of attempts per handleMessage: 11 runs primaryCompiler, 12 runs backupCompiler and 13
     * runs altCompiler.
     */
    private static final int[] retryCodes = {
            11,
            12,
            13,
    }; // 依次尝试的编译器消息
    private int retryIndex = 0; // 下一个要尝试的编译器序号

    /**
     * The Handler binds to the Looper of whichever thread first calls getInstance, and that thread
     * then runs every message and callback.
     */
    private CloudCompiler() {
        // 所有编译器共用一个OkHttpClient
        OkHttpClient httpClient = new OkHttpClient();
        handler = new CompileHandler();

        primaryCompiler = new HttpRemoteCompiler(httpClient);
        altCompiler = new SocketRemoteCompiler(httpClient);
        backupCompiler = new RelayRemoteCompiler(httpClient);
    }

    public static CloudCompiler getInstance() {
        if (instance == null) {
            instance = new CloudCompiler();
        }
        return instance;
    }

    /**
     * 调用该方法进行编译
     */
    public void compile(String code, String input, @NonNull CompileCallback callback) {
        // Resetting here makes each compile start again from the first compiler.
        retryIndex = 0;
        handler.setCallback(callback);
        Bundle bundle = new Bundle();
        bundle.putString("KEY_INPUT", input);
        bundle.putString("KEY_CODE", code);
        Message msg = handler.obtainMessage(1);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * A plain substring test, so these words also match inside comments or string literals.
     */
    public boolean needsInput(String code) {
        return code.contains("scanf") || code.contains("getchar()");
    }

    /**
     * Example: "5" becomes "5\n", while "5\n", "" and null come back unchanged.
     */
    public String appendNewline(String input) {
        if (!TextUtils.isEmpty(input) && !input.endsWith("\n")) {
            return input + "\n";
        } else {
            return input;
        }
    }

    /**
     * @Description 封装编译Handler
     */
    private class CompileHandler extends Handler {
        private CompileCallback callback;

        public void setCallback(CompileCallback callback) {
            this.callback = callback;
        }

        /**
         * Network errors go back through message 1 to try the next compiler. Results are posted to
         * the handler so the caller's callback runs on the handler's thread.
         */
        private void runCompiler(final RemoteCompiler compiler, final String code, final String input) {
            compiler.compile(code, input, new RemoteCompileCallback() {
                @Override
                public void onError(String s) {
                    Log.w("CloudCompileHelper", compiler.getInfo()
                            .getName() + " network error...");
                    // 网络错误时换下一个编译器重试
                    Bundle bundle = new Bundle();
                    // Reposts the same code and input as a new message 1, which advances to the
                    // next compiler in the list.
                    bundle.putString("KEY_INPUT", input);
                    bundle.putString("KEY_CODE", code);
                    Message msg = handler.obtainMessage(1);
                    msg.setData(bundle);
                    msg.sendToTarget();
                }

                @Override
                public void onSuccess(final String output) {
                    Log.w("CloudCompileHelper", compiler.getInfo()
                            .getName() + " compile succeed...");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onSuccess(output);
                            }
                        }
                    });
                }

                @Override
                public void onCompileError(final String error) {
                    Log.w("CloudCompileHelper", compiler.getInfo()
                            .getName() + " compile failed...");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onFailure(error);
                            }
                        }
                    });
                }
            });
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // The defaults make a bundle without these keys yield empty strings instead of null.
            String code = bundle.getString("KEY_CODE", "");
            String input = bundle.getString("KEY_INPUT", "");
            switch (msg.what) {
                // Trace: retryIndex 0 posts 11, 1 posts 12 and 2 posts 13. After the third network
                // error retryIndex is 3, so the failure callback fires with a fixed message.
                case 1:
                    // 切换到下一个编译器，全部试过则失败
                    if (retryIndex >= retryCodes.length) {
                        if (callback != null) {
                            callback.onFailure("Compile Failed...");
                        }
                        return;
                    }
                    Message retryMsg = handler.obtainMessage(retryCodes[retryIndex]);
                    retryMsg.setData(bundle);
                    retryMsg.sendToTarget();
                    ++retryIndex;
                    break;
                case 11:
                    runCompiler(primaryCompiler, code, input);
                    break;
                case 12:
                    runCompiler(backupCompiler, code, input);
                    break;
                case 13:
                    runCompiler(altCompiler, code, input);
                    break;
                default:
                    break;
            }
        }
    }

    public interface CompileCallback {
        void onSuccess(String output);

        void onFailure(String error);
    }
}
