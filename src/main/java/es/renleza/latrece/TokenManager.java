package es.renleza.latrece;

import android.content.Context;

/**
 * Keeps the push token in the "preferencias" SharedPreferences, so it outlives the process.
 */
public class TokenManager {
    private static final String PREFERENCIAS = "preferencias";
    private static final String CLAVE_TOKEN = "token";

    public static void saveToken(String token) {
        // apply() writes to disk later, but getToken in this process sees the value at once. Both
        // methods need GadminAPP.onCreate to have run.
        GadminAPP.getContext().getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE)
                .edit().putString(CLAVE_TOKEN, token).apply();
    }

    public static String getToken() {
        // Null until saveToken has run once.
        return GadminAPP.getContext().getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE)
                .getString(CLAVE_TOKEN, null);
    }
}
