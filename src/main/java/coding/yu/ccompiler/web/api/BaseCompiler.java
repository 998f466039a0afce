package coding.yu.ccompiler.web.api;

import okhttp3.OkHttpClient;

/**
 * Holds state shared by the remote compilers: HTTP client and cached info.
 */
public abstract class BaseCompiler implements RemoteCompiler {

    protected CompilerInfo info;
    protected OkHttpClient client;

    public BaseCompiler(OkHttpClient client){
        this.client=client;
        // Runs before subclass constructor bodies, so getInfo may only use fields declared here.
        info=getInfo();
    }
}
