/*
 * Asks the client site for its active language codes through Volley, then sets codigoSuscripcion
 * to the device language if it is in that list and to the empty string if not. It then calls the
 * callback so the caller can subscribe to the topic. On a request error the failure is only logged
 * and the callback never runs.
 */
package es.renleza.latrece;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.util.Locale;

/**
 * Picks the push topic: the device's language when the client lists it among its active
 * language codes, otherwise none (codigoSuscripcion empty).
 */
public class TopicSubscription {
    /**
     * Read by callers once onSuccess runs. A failed request leaves the value from the previous run
     * in place, because only the success handler resets it.
     */
    public static String codigoSuscripcion = "";

    public static void suscribirse(TopicSubscriptionInterface callback) {
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, Config.getUrlCodigosIdioma(), null,
                response -> {
                    String idioma = Locale.getDefault().getLanguage();
                    // Reset first, so a language that an earlier response listed but this one
                    // doesn't ends up empty.
                    codigoSuscripcion = "";
                    for (int i = 0; i < response.length(); i++) {
                        // Exact match against the lowercase language code: with device "ca" and
                        // response ["es","ca"] this gives "ca", while device "de" leaves it "".
                        if (idioma.equals(response.optString(i))) {
                            codigoSuscripcion = idioma;
                        }
                    }
                    // Runs only after the whole array has been scanned, so the caller always sees
                    // the final value.
                    callback.onSuccess();
                },
                error -> Log.e("TopicSubscription", "Error al obtener los codigos de idioma: " + error.getMessage()));
        Volley.newRequestQueue(GadminAPP.getContext()).add(request);
    }
}
