package coding.yu.ccompiler.web.api;

import okhttp3.OkHttpClient;

/**
 * Holds state shared by the remote compilers: HTTP client, cached info, and the callback of the
 * latest compile call.
 */
public abstract class BaseCompiler implements RemoteCompiler {

    protected RemoteCompileCallback callback;
    protected CompilerInfo info;
    protected OkHttpClient client;

    public BaseCompiler(OkHttpClient client){
        this.client=client;
        // Runs before subclass constructor bodies, so getInfo may only use fields declared here.
        info=getInfo();
    }
}
