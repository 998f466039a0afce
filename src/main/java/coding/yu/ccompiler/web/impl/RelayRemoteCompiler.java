/*
 * Compiles C code through a remote relay service that accepts one multipart form field. compile
 * packs the source, the stdin, a language flag and two timestamps into one marker-delimited string
 * and posts it asynchronously. The plain-text reply is classified by searching it for compiler
 * error text. Network failure messages are mapped to fixed user-facing text before they reach the
 * callback.
 */
package coding.yu.ccompiler.web.impl;

import android.text.TextUtils;

import coding.yu.ccompiler.web.api.BaseCompiler;
import coding.yu.ccompiler.web.api.CompilerInfo;
import coding.yu.ccompiler.web.api.RemoteCompileCallback;
import coding.yu.ccompiler.util.TimeUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RelayRemoteCompiler extends BaseCompiler {

    public RelayRemoteCompiler(OkHttpClient client) {
        super(client);
    }

    @Override
    public CompilerInfo getInfo() {
        // First runs from the BaseCompiler constructor; the descriptor is then cached in the
        // shared info field.
        if (info==null){
            info=new CompilerInfo();
            info.setName(this.getClass().getSimpleName());
            info.setUrl("http://www.anycodes.cn/web/cgi-bin/run.php");
        }
        return info;
    }

    @Override
    public void compile(final String code, final String input, final RemoteCompileCallback cb) {
        // Each reply goes to the callback of its own compile call.
        // The leading flag depends on whether stdin input is given
        String sdata=(input== null || TextUtils.isEmpty(input)?"4":"2");
        // Each value follows its marker directly, with no separator between segments. The
        // timestamp segment carries the first nine digits of the current millisecond clock, and
        // the time flag carries all of them.
        sdata+="anycodex_cmd_mesg="
                +"anycodex_timestamp="+ TimeUtils.getMillisPrefix()
                +"anycodex_code_mesg="+code
                +"anycodex_header_mesg="+"//If you need the sub Class file, then write your code here."+"\n"
                +"anycodex_stdin_mesg="+input
                +"anycodex_lang_flag=C"
                +"anycodex_time_flag="+TimeUtils.getCurrentMillis()+"\n";
        // The whole string is sent as a single form-data part named "data".
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("data", sdata)
                .build();
        Request request = new Request.Builder()
                .url("http://www.anycodes.cn/web/cgi-bin/run.php")
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String message=e.getMessage();
                // A null message gets a retry hint. Messages containing any of four fixed
                // substrings become a generic network error, and all others pass through
                // unchanged.
                if(message==null){
                    message="Compile Error, please try again.";
                }else if(message.contains("anycodes")){
                    message="Network is unreachable.";
                }else if(message.contains("80902630")){
                    message="Network is unreachable.";
                }else if(message.contains("service@52exe.cn")){
                    message="Network is unreachable.";
                }else if(message.contains("Sorry create directory error.")){
                    message="Network is unreachable.";
                }
                cb.onError(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()){
                    String result = response.body().string();

                    // The reply counts as a compile error only when it names main.cpp and contains
                    // "error:". A program whose output merely prints "error:" still goes to
                    // onSuccess.
                    if(result.contains("main.cpp") && result.contains("error:")){
                        cb.onCompileError(result);
                    }else {
                        cb.onSuccess(result);
                    }

                }else {
                    // Closes the unread body and reports the HTTP status, e.g. "Compile error,
                    // code:502".
                    response.close();
                    cb.onError("Compile error, code:"+response.code());
                }
            }

        });
    }
}
