/*
 * Performs one GET on an AsyncTask background thread and turns the JSON answer into an instance of
 * the response class by reflection. doInBackground builds the URL from the request's URL and
 * params, then returns either the parsed object or the caught exception. onPostExecute, on the
 * main thread, sends that single result to onSuccess or onError by its type. A bad URL, a network
 * error, a non-2xx status, invalid JSON or a reflection error all end at onError.
 */
package com.cyvovo.neweastarjet.api.task;

import android.os.AsyncTask;

import com.cyvovo.neweastarjet.network.model.BaseRequest;

import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function1;
import kotlin.reflect.KClass;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends a request off the main thread (GET, its params as query parameters), reads the JSON
 * answer into the response class field by field, and calls back on the main thread with the
 * response or the exception.
 */
public final class RequestTask<T> extends AsyncTask<Void, Void, Object> {

    /**
     * One client shared by every task, so connections and threads are pooled across requests.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final BaseRequest request;
    private final KClass<T> responseClass;
    private final Function1<T, Unit> onSuccess;
    private final Function1<Exception, Unit> onError;

    public RequestTask(BaseRequest request, KClass<T> responseClass, Function1<T, Unit> onSuccess,
                       Function1<Exception, Unit> onError) {
        this.request = request;
        this.responseClass = responseClass;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

    @Override
    protected Object doInBackground(Void... voids) {
        try {
            // HttpUrl.get throws IllegalArgumentException for an invalid URL, and the catch below
            // turns that into an onError result.
            HttpUrl.Builder urlBuilder = HttpUrl.get(request.getUrl()).newBuilder();
            for (Map.Entry<String, String> entry : request.getParam().entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            try (Response response = client.newCall(new Request.Builder().url(urlBuilder.build()).build()).execute()) {
                if (!response.isSuccessful()) {
                    // A non-2xx status becomes an IOException that carries the code, e.g. "HTTP
                    // 404".
                    throw new java.io.IOException("HTTP " + response.code());
                }
                return parse(new JSONObject(response.body().string()));
            }
        } catch (Exception e) {
            // Returning the exception instead of throwing it lets onPostExecute tell failure from
            // success with instanceof.
            return e;
        }
    }

    /**
     * Builds the response with null values (its constructor takes nullable strings), then sets each
     * field the answer names.
     */
    private T parse(JSONObject json) throws Exception {
        Class<T> type = JvmClassMappingKt.getJavaClass(responseClass);
        // Takes the first declared constructor and passes null for every parameter, e.g. a
        // three-parameter constructor gets (null, null, null).
        Constructor<?> constructor = type.getDeclaredConstructors()[0];
        T response = type.cast(constructor.newInstance(new Object[constructor.getParameterCount()]));
        for (Field field : type.getDeclaredFields()) {
            // Static fields, keys missing from the answer, and JSON nulls are skipped, so those
            // fields keep whatever the constructor set.
            if (Modifier.isStatic(field.getModifiers()) || !json.has(field.getName()) || json.isNull(field.getName())) {
                continue;
            }
            field.setAccessible(true);
            // String fields use getString, which turns numbers and booleans into text. Other
            // fields get the raw JSON value, so a type mismatch throws and goes to onError.
            field.set(response, field.getType() == String.class
                    ? json.getString(field.getName()) : json.get(field.getName()));
        }
        return response;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
            onError.invoke((Exception) result);
        } else {
            onSuccess.invoke((T) result);
        }
    }
}
