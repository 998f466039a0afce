/*
 * Compiles C code through a remote HTTP service. compile posts the Base64-encoded source and the
 * stdin as a form, and the request runs asynchronously on the OkHttp client held by BaseCompiler.
 * The JSON reply reaches the callback as program output, as compiler errors, or as a failure
 * message. getInfo builds the descriptor stored in BaseCompiler's shared info field on first use
 * and caches it.
 */
package coding.yu.ccompiler.web.impl;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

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

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRemoteCompiler extends BaseCompiler {


    public HttpRemoteCompiler(OkHttpClient client) {
        super(client);
    }

    @Override
    public CompilerInfo getInfo() {
        // Called from the BaseCompiler constructor while info is still null, so the first call
        // builds the descriptor and later calls reuse it.
        if (info==null){
            info=new CompilerInfo();
            info.setName(this.getClass().getSimpleName());
            info.setUrl("http://runcode-api2-ng.dooccn.com/compile2");
        }
        return info;
    }

    @Override
    public void compile(String code, String input, @NonNull final RemoteCompileCallback cb) {
        // Each reply goes to the callback of its own compile call.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("language", "7");
        // Source bytes use the platform default charset, and Base64.DEFAULT inserts line breaks
        // into long output, which the form encoding carries through.
        builder.add("code", Base64.encodeToString(code.getBytes(),Base64.DEFAULT));
        builder.add("stdin", input);
        // Fixed browser-style headers, including Origin and Referer, go with every request.
        Request request = new Request.Builder()
                .addHeader("Accept","*/*")
                .addHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8")
                .addHeader("Origin","http://www.dooccn.com")
                .addHeader("Referer","http://www.dooccn.com/c/")
                .addHeader("User-Agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3770.100 Safari/537.36")
                .url("http://runcode-api2-ng.dooccn.com/compile2")
                .post(builder.build())
                .build();

        // enqueue returns at once; OkHttp then invokes one of the two methods below on its own
        // worker thread, not on the caller's.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                String message=e.getMessage();
                // A missing or empty message, or one containing a fixed marker substring, is
                // reported as a generic network error.
                if(TextUtils.isEmpty(message)){
                    message="Network is unreachable";
                }else if(message.contains("shucunwang")){
                    message="Network is unreachable";
                }
                cb.onError(message);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if(response.isSuccessful()){
                    String result = response.body().string();
                    try{
                        JSONObject json=new JSONObject(result);
                        // get throws JSONException when any of these four keys is missing, and the
                        // catch below handles it. So all four must be present, even though only
                        // output and errors decide the result.
                        String output= (String) json.get("output");
                        String langid= (String) json.get("langid");
                        String errors= (String) json.get("errors");
                        String time= (String) json.get("time");
                        // A non-empty errors field means compilation failed; otherwise output is
                        // passed on, and it may itself be empty.
                        if(!TextUtils.isEmpty(errors)){
                            cb.onCompileError(errors);
                        }else {
                            cb.onSuccess(output);
                        }
                    }catch (JSONException e){
                        String msg=e.getMessage();
                        if(TextUtils.isEmpty(msg))
                            msg="JSON parse error";
                        cb.onError(msg);
                    }

                }else {
                    // On a non-2xx status the body is closed unread and the status is reported,
                    // e.g. "Compile error, code:500".
                    response.close();
                    cb.onError("Compile error, code:"+response.code());
                }
            }

        });
    }
}
