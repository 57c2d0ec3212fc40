package es.renleza.latrece;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Routes the links followed in the page: the site's own links stay in the WebView with the app's
 * parameters, exception domains stay in the app (those marked ##EXTERNA## in a pop-up) and any
 * other link opens outside.
 */
public class MyWebViewClient extends WebViewClient {
    private final String host;
    private final Activity activity;

    public MyWebViewClient(String host, Activity activity) {
        this.host = host;
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String url = uri.toString();
        String urlHost = uri.getHost();
        // Recorded before routing, so links sent to the pop-up or outside the app also become the
        // last link visited.
        GadminAPP.lastLinkVisited = url;
        if (urlHost != null) {
            if (urlHost.equals(host) || urlHost.equals(Uri.parse(Config.dominioFinal).getHost())) {
                view.loadUrl(Config.insertarParametrosNecesariosEnURL(url));
                return true;
            }
            // Checked first, so a host matched here never reaches the exception check below.
            if (Config.abrirUrlEnPopUp(urlHost)) {
                WebView popUp = new WebView(activity);
                popUp.getSettings().setJavaScriptEnabled(true);
                popUp.setWebViewClient(new WebViewClient());
                popUp.loadUrl(url);
                new AlertDialog.Builder(activity, R.style.DialogAppTheme)
                        .setView(popUp)
                        .setPositiveButton(R.string.CERRAR, null)
                        .show();
                return true;
            }
            if (Config.comprobarDominioPerteneceALasExcepciones(urlHost)) {
                // Returning false lets the WebView load the link itself, without the app's
                // parameters.
                return false;
            }
        }
        // Also reached when the URI has no host, as with opaque URIs like mailto: or tel:.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        return true;
    }
}
