/*
 * Runs the blocking domain lookup on a background thread, then on the UI thread points the shared
 * web view at the returned domain or, failing that, at the stored start URL.
 */
package es.renleza.latrece;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import org.json.JSONObject;

class GetDomainClientAsyncTask extends AsyncTask<String, String, JSONObject> {
    private Context ctx;

    public GetDomainClientAsyncTask(Context context) {
        this.ctx = context;
    }

    @Override
    protected JSONObject doInBackground(String... args) {
        GetDomainClient getDomainClient = new GetDomainClient();
        return getDomainClient.getDomain(this.ctx);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        try {
            // A null result means the lookup failed; a reply without the message key throws
            // JSONException, which is caught below, so nothing is loaded.
            String url = result == null ? "" : result.getString("message");
            if (!TextUtils.isEmpty(url)) {
                Config.dominioFinal = "https://" + url;
                Config.setUrlWebView("https://" + url + Config.getURLParamsDomain());
                String urlFinal = Config.insertarParametrosNecesariosEnURL(Config.getUrlWebView());
                GadminAPP.webView.loadUrl(urlFinal);
            } else {
                // With no result or an empty message, the URL loads as stored, without the token step.
                GadminAPP.webView.loadUrl(Config.getUrlWebView());
            }
        } catch (Exception e) {
        }
    }
}
