/*
 * Holds the app's shared static web view settings: the base URL, the query parameters every page
 * must carry, and lists of domain exceptions and excluded paths. The start URL and later URLs both
 * get their query parameters from urlParams, so they carry the same ones. GetDomainClientAsyncTask
 * overwrites dominioFinal and urlWebView once the remote domain lookup finishes. All fields are
 * static and mutable and are shared by every caller.
 */
package es.renleza.latrece;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Config {
    // Must be initialized before urlWebView, which is built from these parameters.
    private static List<String> urlParams = new ArrayList<>(Arrays.asList("gMobile=1", "app=1", "appVersionCode=" + BuildConfig.VERSION_NAME, "nogoogleplay=1"));
    public static String dominioCliente = "https://client.example";
    public static String dominioFinal = "";
    public static String urlWebView = dominioCliente + getURLParamsDomain();
    private static String urlCodigosIdioma = dominioCliente + "/panel/ajax.php?idAcc=getActiveLanguageCodes";
    private static List<String> excepcionesDominio = new ArrayList<>();
    private static List<String> rutasExcluidasALaHoraDeAnyadirParametros = new ArrayList<>(Arrays.asList("indexfb.php"));
    private static List<String> rutasExcluidasDeeplink = new ArrayList<>();
    /**
     * Sent to the remote domain lookup as the id_cliente query value.
     */
    private static int idCliente = 248;

    /**
     * Stores the caller's list reference rather than copying its entries, so later changes to that
     * list are seen here.
     */
    public static void setRutasExcluidasDeeplink(List<String> array) {
        rutasExcluidasDeeplink = array;
    }

    public static List<String> getRutasExcluidasDeeplink() {
        return rutasExcluidasDeeplink;
    }

    /**
     * Joins urlParams with '&' behind a '?' and then drops the last character; with [a=1, b=2] it
     * builds '?a=1&b=2&' and returns '?a=1&b=2', while an empty list gives '' because only the '?'
     * is cut.
     */
    public static String getURLParamsDomain() {
        String params = "?";
        for (String param : urlParams) {
            params = params + param + "&";
        }
        return params.substring(0, params.length() - 1);
    }

    public static int getIdCliente() {
        return idCliente;
    }

    public static List<String> getExcepcionesDominio() {
        return excepcionesDominio;
    }

    public static void addExceptionToList(String domain) {
        excepcionesDominio.add(domain);
    }

    public static String getUrlWebView() {
        return urlWebView;
    }

    public static void setUrlWebView(String url) {
        urlWebView = url;
    }

    public static String getUrlCodigosIdioma() {
        return urlCodigosIdioma;
    }

    /**
     * True when any stored exception string contains the given url as a substring; an empty list
     * gives false.
     */
    public static Boolean comprobarDominioPerteneceALasExcepciones(String url) {
        Boolean resultado = false;
        for (String ex : excepcionesDominio) {
            if (ex.contains(url)) {
                resultado = true;
            }
        }
        return resultado;
    }

    /**
     * Returns the url unchanged when it contains any excluded path. Otherwise it appends each
     * parameter the url lacks, using '?' when the url has none yet and '&' after that, and then
     * adds the token as a last parameter when one is available.
     */
    public static String insertarParametrosNecesariosEnURL(String url) {
        Boolean exclusion = false;
        for (String ruta : rutasExcluidasALaHoraDeAnyadirParametros) {
            if (url.contains(ruta)) {
                exclusion = true;
            }
        }
        if (!exclusion) {
            for (String p : urlParams) {
                if (!url.contains(p)) {
                    if (url.contains("?")) {
                        url = url + "&" + p;
                    } else {
                        url = url + "?" + p;
                    }
                }
            }
            String token = TokenManager.getToken();
            if (token != null && !token.isEmpty()) {
                String urlConToken = url + "&OneSignal=" + token;
                Log.d("MyFirebaseMessagingService", "Token recuperado");
                return urlConToken;
            }
            Log.d("MyFirebaseMessagingService", "Token NO recuperado");
            return url;
        }
        return url;
    }

    // Exceptions marked with ##EXTERNA## are opened in a pop-up.
    public static Boolean abrirUrlEnPopUp(String url) {
        Boolean resultado = false;
        for (String ex : excepcionesDominio) {
            if (ex.contains(url) && ex.contains("##EXTERNA##")) {
                resultado = true;
            }
        }
        return resultado;
    }
}
