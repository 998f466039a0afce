/*
 * Receives one of three outcomes of a remote compile: program output, a transport or parsing
 * failure, or compiler diagnostics.
 */
package coding.yu.ccompiler.web.api;

public interface RemoteCompileCallback {
    void onSuccess(String result);
    void onError(String err);
    void onCompileError(String msg);
}
