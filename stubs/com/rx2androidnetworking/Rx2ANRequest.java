/*
 * Stand-in for Fast Android Networking's RxJava 2 request (see com.androidnetworking.AndroidNetworking):
 * one HTTP call through OkHttp, run synchronously, asynchronously with a listener on the main
 * thread, or as a Single. A String result needs a 2xx status; an OkHttp response is handed on
 * whatever its status.
 */
package com.rx2androidnetworking;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;
import com.androidnetworking.common.RequestBuilder;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.Single;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Rx2ANRequest {
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");
    private final Request request;
    private final OkHttpClient client;

    private Rx2ANRequest(Request request, OkHttpClient client) {
        this.request = request;
        this.client = client != null ? client : AndroidNetworking.getDefaultClient();
    }

    public ANResponse<Response> executeForOkHttpResponse() {
        try {
            Response response = client.newCall(request).execute();
            ANError error = response.isSuccessful() ? null : responseError(response, null);
            return new ANResponse<>(null, error, response);
        } catch (IOException e) {
            return new ANResponse<>(null, new ANError(e), null);
        }
    }

    public ANResponse<String> executeForString() {
        try (Response response = client.newCall(request).execute()) {
            String body = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                return new ANResponse<>(null, responseError(response, body), response);
            }
            return new ANResponse<>(body, null, response);
        } catch (IOException e) {
            return new ANResponse<>(null, new ANError(e), null);
        }
    }

    public Single<String> getStringSingle() {
        return Single.fromCallable(() -> {
            ANResponse<String> response = executeForString();
            if (!response.isSuccess()) {
                throw response.getError();
            }
            return response.getResult();
        });
    }

    public Observable<String> getStringObservable() {
        return getStringSingle().toObservable();
    }

    public void getAsOkHttpResponse(final OkHttpResponseListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> listener.onError(new ANError(e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                mainHandler.post(() -> listener.onResponse(response));
            }
        });
    }

    private static ANError responseError(Response response, String body) {
        ANError error = new ANError("Request failed with http status: " + response.code(), response);
        error.setErrorBody(body);
        error.setErrorDetail("responseFromServerError");
        return error;
    }

    public static class GetRequestBuilder implements RequestBuilder {
        final Request.Builder builder;
        OkHttpClient client;

        GetRequestBuilder(String url) {
            builder = new Request.Builder().url(url);
        }

        @Override
        public GetRequestBuilder addHeaders(String key, String value) {
            builder.addHeader(key, value);
            return this;
        }

        public GetRequestBuilder setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public GetRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public Rx2ANRequest build() {
            return new Rx2ANRequest(builder.build(), client);
        }
    }

    public static class PostRequestBuilder extends GetRequestBuilder {
        private final String method;
        private String body = "";

        PostRequestBuilder(String url, String method) {
            super(url);
            this.method = method;
        }

        public PostRequestBuilder addStringBody(String body) {
            this.body = body;
            return this;
        }

        @Override
        public PostRequestBuilder addHeaders(String key, String value) {
            super.addHeaders(key, value);
            return this;
        }

        @Override
        public PostRequestBuilder setOkHttpClient(OkHttpClient client) {
            super.setOkHttpClient(client);
            return this;
        }

        @Override
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        @Override
        public Rx2ANRequest build() {
            builder.method(method, RequestBody.create(body, TEXT));
            return super.build();
        }
    }

    public static class PutRequestBuilder extends PostRequestBuilder {
        PutRequestBuilder(String url) {
            super(url, "PUT");
        }
    }
}
