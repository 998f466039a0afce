/*
 * Contract for a remote compile service: describe itself, and compile code with stdin, reporting
 * results through a callback.
 */
package coding.yu.ccompiler.web.api;

public interface RemoteCompiler {
    CompilerInfo getInfo();
    void compile(String code, String input, RemoteCompileCallback cb);
}
