/*
 * Fetches the client's domain record as JSON, blocking the calling thread until the reply comes or
 * three seconds pass. It returns null on interruption, request error or timeout, so callers must
 * handle null. Because it waits on a future, it belongs off the main thread, as
 * GetDomainClientAsyncTask runs it.
 */
package es.renleza.latrece;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

class GetDomainClient {
    public JSONObject getDomain(Context ctx) {
        JSONObject response = null;
        // A new request queue is created on every call and stopped before it returns.
        RequestQueue queue = Volley.newRequestQueue(ctx);
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        String url = "https://provider.example/webservice/dominiosclientes.php?id_cliente=" + Config.getIdCliente();
        // A null body makes this a GET, and the future acts as both listeners, so request errors
        // surface from get as ExecutionException.
        JsonObjectRequest request = new JsonObjectRequest(url, null, future, future);
        queue.add(request);
        try {
            response = future.get(3L, TimeUnit.SECONDS);
            if (response != null) {
                Log.d("FUTURE_DOMAIN", response.toString());
            }
        } catch (InterruptedException e) {
            Log.d("FUTURE_DOMAIN", "interrupted");
        } catch (ExecutionException e) {
            Log.d("FUTURE_DOMAIN", "execution");
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        queue.stop();
        return response;
    }
}
