package com.app.network;

import android.app.Activity;
import android.content.Context;

import com.hpulsa.android.R;
import com.w38s.model.AppSettings;

import j.b0;
import j.d0;
import j.f0;
import j.g0;
import j.h0;
import j.p;
import j.u;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequester {

    final Activity activity;
    final Context appContext;

    public HttpRequester(Activity activity) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
    }

    public void sendRequest(String url, Map<String, String> params, RequestListener requestListener) {
        doRequest(url, params, requestListener);
    }

    private void doRequest(String url, Map<String, String> params, RequestListener requestListener) {

        String username;
        if (params.containsKey("auth_username")) {
            username = params.get("auth_username");
        } else {
            username = "";
        }
        String token;
        if (params.containsKey("auth_token")) {
            token = params.get("auth_token");
        } else {
            token = "";
        }

        u.a_2 formBuilder = new u.a_2();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue() == null ? "" : entry.getValue();
            formBuilder.a(key, value);
        }

        d0.a_2 requestBuilder = new d0.a_2();
        requestBuilder.h(url);
        requestBuilder.f(formBuilder.b());
        d0 request = requestBuilder.a();

        b0 client;
        boolean isHttps = url.contains("https://");

        if (isHttps) {
            try {
                b0 okClient = new b0();
                client = buildAuthClient(okClient, username, token);
            } catch (Exception e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestListener.onError(e.getMessage());
                    }
                });
                return;
            }
        } else {
            b0.a_2 builder = new b0.a_2();
            builder.d(60, TimeUnit.SECONDS);
            builder.I(60, TimeUnit.SECONDS);
            builder.K(60, TimeUnit.SECONDS);

            // Answers an authentication challenge with basic credentials
            builder.a(new j.c_2() {
                @Override
                public d0 a(h0 route, f0 response) {
                    String safeUsername = username == null ? "" : username;
                    String safeToken = token == null ? "" : token;
                    String credential = p.a(safeUsername, safeToken);
                    d0.a_2 requestBuilder = response.e0().i();
                    requestBuilder.c("Authorization", credential);
                    return requestBuilder.a();
                }
            });
            client = builder.b();
        }

        client.b(request).C(new RequestCallback(this, requestListener));
    }

    private static b0 buildAuthClient(b0 client, String username, String token) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        // Use the platform's default trust store
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

        final SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustManagers, new SecureRandom());
        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        b0.a_2 builder = client.x();
        builder.d(60, TimeUnit.SECONDS);
        builder.I(60, TimeUnit.SECONDS);
        builder.K(60, TimeUnit.SECONDS);
        builder.a(new j.c_2() {
            @Override
            public d0 a(h0 route, f0 response) {
                String credential = p.a(username, token);
                d0.a_2 requestBuilder = response.e0().i();
                requestBuilder.c("Authorization", credential);
                return requestBuilder.a();
            }
        });
        builder.J(sslSocketFactory, (X509TrustManager)trustManagers[0]);

        return builder.b();
    }

    class RequestCallback implements j.g_2 {

        final HttpRequester httpRequester;
        final RequestListener listener;

        RequestCallback(HttpRequester httpRequester, RequestListener listener) {
            this.httpRequester = httpRequester;
            this.listener = listener;
        }

        @Override
        public void a(j.f_2 call, f0 response) {
            final g0 responseBody = response.a0(Long.MAX_VALUE);
            httpRequester.activity.runOnUiThread(new SuccessNotifier(this, responseBody));
            response.close();
        }

        @Override
        public void b(j.f_2 call, IOException e) {
            httpRequester.activity.runOnUiThread(new ErrorNotifier(this));
        }

        class SuccessNotifier implements Runnable {
            final RequestCallback requestCallback;
            final g0 responseBody;
            SuccessNotifier(RequestCallback requestCallback, g0 responseBody) {
                this.requestCallback = requestCallback;
                this.responseBody = responseBody;
            }
            @Override
            public void run() {
                try {
                    String body = responseBody.x();
                    requestCallback.listener.onSuccess(body);

                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        if (jsonObject.has("new_token")) {
                            AppSettings.getInstance(requestCallback.httpRequester.activity).setToken(jsonObject.getString("new_token"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } catch (IOException e) {
                    requestCallback.listener.onError(e.getMessage());
                }
            }
        }

        class ErrorNotifier implements Runnable {
            final RequestCallback requestCallback;
            ErrorNotifier(RequestCallback requestCallback) {
                this.requestCallback = requestCallback;
            }
            @Override
            public void run() {
                requestCallback.listener.onError(requestCallback.httpRequester.appContext.getString(R.string.error_connecting));
            }
        }
    }

    public interface RequestListener {
        void onSuccess(String result);
        void onError(String message);
    }
}
