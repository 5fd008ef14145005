package com.app.network;

import android.app.Activity;
import android.content.Context;

import com.hpulsa.android.R;
import com.w38s.model.AppSettings;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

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

    /**
     * The activity is needed for runOnUiThread and for AppSettings; the application context
     * supplies the error string.
     */
    final Activity activity;
    final Context appContext;

    public HttpRequester(Activity activity) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
    }

    /**
     * Returns at once; the result arrives later through the listener, never as a return value.
     */
    public void sendRequest(String url, Map<String, String> params, RequestListener requestListener) {
        doRequest(url, params, requestListener);
    }

    private void doRequest(String url, Map<String, String> params, RequestListener requestListener) {

        // A missing key gives an empty string, but a key present with a null value gives null,
        // which the plain-HTTP authenticator guards against.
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

        FormBody.Builder formBuilder = new FormBody.Builder();
        // The auth parameters stay in the map, so they are also posted as ordinary form fields.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            // Null values become empty strings so the form builder is never handed null.
            String value = entry.getValue() == null ? "" : entry.getValue();
            formBuilder.add(key, value);
        }

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(formBuilder.build());
        Request request = requestBuilder.build();

        OkHttpClient client;
        boolean isHttps = url.contains("https://");

        if (isHttps) {
            try {
                // If trust-store or SSL setup throws, the message goes to onError on the UI thread
                // and no request is sent.
                client = buildAuthClient(new OkHttpClient(), username, token);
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
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);

            // Answers an authentication challenge with basic credentials
            builder.authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) {
                    // Credentials.basic needs non-null strings, so null values from the map are
                    // replaced with empty ones here.
                    String safeUsername = username == null ? "" : username;
                    String safeToken = token == null ? "" : token;
                    String credential = Credentials.basic(safeUsername, safeToken);
                    Request.Builder requestBuilder = response.request().newBuilder();
                    requestBuilder.header("Authorization", credential);
                    return requestBuilder.build();
                }
            });
            client = builder.build();
        }

        // A new client is built for every request; enqueue runs the call on OkHttp's dispatcher
        // thread, so RequestCallback methods run off the UI thread.
        client.newCall(request).enqueue(new RequestCallback(this, requestListener));
    }

    /**
     * Derives a client from the one passed in, with 60-second timeouts, a basic-auth authenticator
     * and a socket factory initialised from the default trust managers. Any failure to set these
     * up is thrown to doRequest.
     */
    private static OkHttpClient buildAuthClient(OkHttpClient client, String username, String token) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        // Use the platform's default trust store
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted certificates.
        trustManagerFactory.init((KeyStore) null);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

        final SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustManagers, new SecureRandom());
        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        OkHttpClient.Builder builder = client.newBuilder();
        builder.connectTimeout(60, TimeUnit.SECONDS);
        builder.readTimeout(60, TimeUnit.SECONDS);
        builder.writeTimeout(60, TimeUnit.SECONDS);
        builder.authenticator(new Authenticator() {
            @Override
            public Request authenticate(Route route, Response response) {
                String credential = Credentials.basic(username, token);
                Request.Builder requestBuilder = response.request().newBuilder();
                requestBuilder.header("Authorization", credential);
                return requestBuilder.build();
            }
        });
        // OkHttp needs the trust manager that matches the socket factory; this relies on the first
        // default trust manager being an X509TrustManager, or the cast throws.
        builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustManagers[0]);

        return builder.build();
    }

    /**
     * Bridges OkHttp's background callbacks to the UI thread by wrapping each outcome in a
     * Runnable for the owning activity.
     */
    class RequestCallback implements Callback {

        final HttpRequester httpRequester;
        final RequestListener listener;

        RequestCallback(HttpRequester httpRequester, RequestListener listener) {
            this.httpRequester = httpRequester;
            this.listener = listener;
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // peekBody with Long.MAX_VALUE copies the whole body into memory, so the response can
            // be closed on the next lines while the UI thread still reads the copy.
            final ResponseBody responseBody = response.peekBody(Long.MAX_VALUE);
            httpRequester.activity.runOnUiThread(new SuccessNotifier(this, responseBody));
            response.close();
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // The IOException's own message is dropped; the listener always gets the fixed
            // connection-error string.
            httpRequester.activity.runOnUiThread(new ErrorNotifier(this));
        }

        class SuccessNotifier implements Runnable {
            final RequestCallback requestCallback;
            final ResponseBody responseBody;
            SuccessNotifier(RequestCallback requestCallback, ResponseBody responseBody) {
                this.requestCallback = requestCallback;
                this.responseBody = responseBody;
            }
            @Override
            public void run() {
                try {
                    String body = responseBody.string();
                    // The listener sees the body before any new_token is stored, so code inside
                    // onSuccess still reads the old token.
                    requestCallback.listener.onSuccess(body);

                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        if (jsonObject.has("new_token")) {
                            AppSettings.getInstance(requestCallback.httpRequester.activity).setToken(jsonObject.getString("new_token"));
                        }
                    } catch (JSONException e) {
                        // A non-JSON body only logs a stack trace here; the listener has already
                        // been given it as a success.
                        e.printStackTrace();
                    }

                } catch (IOException e) {
                    // Reached when reading the body copy fails; the listener gets onError instead
                    // of onSuccess.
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

    /**
     * Every path in doRequest and RequestCallback calls these methods through runOnUiThread, so
     * implementations may touch views directly.
     */
    public interface RequestListener {
        void onSuccess(String result);
        void onError(String message);
    }
}
