/*
 * Compiles C code through a remote paste-and-run web form. compile posts the source with running
 * enabled, and the returned HTML page is parsed with Jsoup to extract the program's output. Each
 * call makes its own asynchronous request and reports to its own callback.
 */
package coding.yu.ccompiler.web.impl;

import coding.yu.ccompiler.web.api.BaseCompiler;
import coding.yu.ccompiler.web.api.CompilerInfo;
import coding.yu.ccompiler.web.api.RemoteCompileCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SocketRemoteCompiler extends BaseCompiler {


    public SocketRemoteCompiler(OkHttpClient client) {
        super(client);
    }

    @Override
    public CompilerInfo getInfo() {
        // First called from the BaseCompiler constructor; later calls return the cached
        // descriptor.
        if (info==null){
            info=new CompilerInfo();
            info.setName(this.getClass().getSimpleName());
            info.setUrl("http://codepad.org/");
        }
        return info;
    }

    @Override
    public void compile(String code, String input, final RemoteCompileCallback cb) {
        // Each reply goes to the callback of its own compile call.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("lang", "C");
        // No stdin field is sent, so the input argument has no effect with this compiler.
        builder.add("code", code);
        builder.add("run", "True");
        builder.add("submit", "Submit");
        Request request = new Request.Builder()
                .url("http://codepad.org/")
                .post(builder.build())
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String message=e.getMessage();
                // A null message gets a retry hint, and one containing the site's name becomes a
                // generic network error.
                if(message==null){
                    message="Compile Error, please try again.";
                }else if(message.contains("codepad")){
                    message="Network is unreachable.";
                }
                cb.onError(message);
            }

            @Override
            public void onResponse(Call call, Response response){
                if(response.isSuccessful()){
                    String result = null;
                    try {
                        Document doc=Jsoup.parse(response.body().string());
                        // The output is the text of the second pre element inside the second
                        // element with class "code". A page lacking either throws
                        // IndexOutOfBoundsException, which the catch below handles.
                        Element div = doc.getElementsByClass("code").get(1);
                        Elements pres=div.getElementsByTag("pre");
                        result=pres.get(1).text();
                        cb.onSuccess(result);
                    } catch (Exception e) {
                        cb.onError("Jsoup parse failed...");
                    }
                }else {
                    response.close();
                    // Closes the unread body and reports the HTTP status code through onError.
                    cb.onError("Compile error, code:"+response.code());
                }
            }
        });
    }
}
