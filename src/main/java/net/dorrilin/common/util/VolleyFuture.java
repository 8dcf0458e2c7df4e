package net.dorrilin.common.util;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import java.util.concurrent.TimeUnit;

/**
 * A Volley request's listener and error listener whose result can be waited for.
 */
public class VolleyFuture<T> implements Response.Listener<T>, Response.ErrorListener {
    private static final long TIMEOUT_SECONDS = 30;
    private final RequestFuture<T> future = RequestFuture.newFuture();

    @Override
    public void onResponse(T response) {
        future.onResponse(response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        future.onErrorResponse(error);
    }

    /** Waits for the response; null on an error or a time-out. Not for the main thread. */
    public T getOrNull() {
        try {
            return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            return null;
        }
    }
}
