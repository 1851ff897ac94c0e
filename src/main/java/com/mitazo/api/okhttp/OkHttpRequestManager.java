/*
 * Each verb builds an OkHttp Request and hands it to addCallBack, which enqueues it on one shared
 * client. Post, put and delete send the given text as a UTF-8 JSON body, and get sends none.
 * Non-2xx statuses, network errors and failed body reads all reach the caller through onFailure as
 * an IOException, and the response is closed whatever the outcome.
 */
package com.mitazo.api.okhttp;

import com.mitazo.api.IRequestCallBack;
import com.mitazo.api.IRequestManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * IRequestManager over OkHttp. Each request is sent asynchronously, so the callback arrives on
 * OkHttp's own thread: the body text for a successful response, else the error.
 */
public class OkHttpRequestManager implements IRequestManager {
    /**
     * The charset in this type makes RequestBody.create encode the body text as UTF-8.
     */
    private static final MediaType TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Created lazily under the class lock by getInstance, so all callers share one client with its
     * connection pool and dispatcher threads.
     */
    private static OkHttpRequestManager sInstance;

    private OkHttpClient mOkHttpClient;

    private OkHttpRequestManager() {
        mOkHttpClient = new OkHttpClient();
    }

    public static synchronized OkHttpRequestManager getInstance() {
        if (sInstance == null) {
            sInstance = new OkHttpRequestManager();
        }
        return sInstance;
    }

    @Override
    public void get(String url, IRequestCallBack callback) {
        addCallBack(new Request.Builder().url(url).get().build(), callback);
    }

    @Override
    public void post(String url, String body, IRequestCallBack callback) {
        addCallBack(new Request.Builder().url(url).post(RequestBody.create(TYPE_JSON, body)).build(), callback);
    }

    @Override
    public void put(String url, String body, IRequestCallBack callback) {
        addCallBack(new Request.Builder().url(url).put(RequestBody.create(TYPE_JSON, body)).build(), callback);
    }

    @Override
    public void delete(String url, String body, IRequestCallBack callback) {
        addCallBack(new Request.Builder().url(url).delete(RequestBody.create(TYPE_JSON, body)).build(), callback);
    }

    private void addCallBack(Request request, final IRequestCallBack callback) {
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // isSuccessful is true only for codes 200 to 299; a 404, for example, becomes
                    // an IOException with the message "HTTP 404".
                    if (response.isSuccessful()) {
                        // string() reads the whole body into memory and can throw IOException
                        // partway through, which the catch below turns into onFailure.
                        callback.onSuccess(response.body().string());
                    } else {
                        callback.onFailure(new IOException("HTTP " + response.code()));
                    }
                } catch (IOException e) {
                    callback.onFailure(e);
                } finally {
                    // Runs on every path, so the connection is released even when the status was
                    // an error or the read failed.
                    response.close();
                }
            }
        });
    }
}
