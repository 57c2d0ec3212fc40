/*
 * Hosts the app's single WebView and decides what it first loads. It loads a bet URL built from a
 * scanned QR code, a party URL, or a redirect URL from a notification, and otherwise leaves
 * loading to GetDomainClientAsyncTask. onCreate queues two Volley requests: one adds a domain
 * exception list to Config and reloads the page, the other stores deep-link excluded routes in
 * Config and then runs procesarIntent on the launching intent, which onNewIntent repeats for later
 * links. The WebView is kept in the static GadminAPP.webView field shared with callbacks and other
 * classes. A connectivity receiver and isNetworkAvailable checks stop or reload pages as the
 * network drops and returns, alongside file uploads, downloads, JavaScript dialogs, the back
 * button and a notification-permission prompt throttled through SharedPreferences.
 */
package es.renleza.latrece;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class MainActivity extends Activity {

    /**
     * Pending WebView upload callback, set by onShowFileChooser and cleared in onActivityResult
     * once the chosen URIs are delivered, so a later result cannot reach a callback that was
     * already completed.
     */
    private ValueCallback<Uri[]> uploadMessage;
    /**
     * Request code passed by openFileChooserActivity to startActivityForResult and checked in
     * onActivityResult to pick out the chooser's result.
     */
    private final static int FILE_CHOOSER_RESULT_CODE = 1;
    /**
     * Starting URL from Config; onCreate appends the app query parameters to it and may replace it
     * with a QR, party or redirect URL before loading.
     */
    String URLWebView = Config.getUrlWebView();
    DownloadAppParams downloadApp = new DownloadAppParams();
    private BroadcastReceiver networkReceiver;
    /**
     * Last known connectivity state. The receiver compares it with a fresh check so it reacts only
     * to transitions, not to every broadcast. It starts true because onCreate has already
     * confirmed a network before the receiver is registered.
     */
    private boolean isConnected = true;

    // Resultado del selector de archivos
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Ignores results for other request codes and results that arrive when no upload callback
        // is pending.
        if (requestCode == FILE_CHOOSER_RESULT_CODE && null != uploadMessage) {
            // parseResult yields null when the chooser is cancelled; passing that null on still
            // completes the callback, so the page can open the chooser again.
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);

            uploadMessage.onReceiveValue(results);
            uploadMessage = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Uri data = intent.getData();

        String dataQR = "";
        String QRPartyUrl = "";
        String urlRedirect = "";
        // On first creation the three values come from the launch extras; after recreation they
        // come from the bundle written by onSaveInstanceState. With no extras all three stay null,
        // which sends the flow to the default branch further down.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                dataQR= null;
                QRPartyUrl = null;
                urlRedirect = null;
            } else {
                dataQR= extras.getString("QRCode");
                QRPartyUrl = extras.getString("QRPartyUrl");
                urlRedirect = extras.getString("urlRedirect");
            }
        } else {
            dataQR= (String) savedInstanceState.getSerializable("QRCode");
            QRPartyUrl = (String) savedInstanceState.getSerializable("QRPartyUrl");
            urlRedirect = (String) savedInstanceState.getSerializable("urlRedirect");
        }
        try {

            // Instantiate the RequestQueue.
            RequestQueue queue = Volley.newRequestQueue(this);
            String urlExceptions = "https://domains-service.example/webservice/dominios_app.dat";
            StringRequest connectionRequest = new StringRequest(Request.Method.GET, urlExceptions,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            // Entries are separated by CRLF. Java's split drops trailing empty
                            // strings, so a final CRLF adds no empty entry to Config.
                            List<String> listaDominios = Arrays.asList(response.split("\r\n"));
                            for(String dominio:listaDominios){
                                Config.addExceptionToList(dominio);
                            }
                            Log.d("Peticion excepciones", "Finalizado proceso de cotejamiento. Resultado de array: " + Config.getExcepcionesDominio().toString());
                            // The request is queued only at the end of setup, after
                            // GadminAPP.webView is assigned, so the field is set when this runs
                            // and the current page is reloaded with the exceptions in Config.
                            GadminAPP.webView.reload();
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Error exception request", "Error al llamar al servicio que sirve las excepciones");
                }

            });

            // Petición para el JSON de excepciones de deep-linking (Deeplink)
            String dominioCliente = Config.dominioFinal != "" ? Config.dominioFinal : Config.dominioCliente;
            // Strips surrounding whitespace and any embedded CR or LF from the domain before
            // appending the well-known path, so a domain read with a trailing newline still gives
            // a single-line URL.
            String urlDeeplinkExceptions = dominioCliente.trim().replace("\n", "").replace("\r", "") + "/.well-known/deeplink-exceptions.json";
            Log.d("DeeplinkExceptions", "URL de excepciones deeplink: " + urlDeeplinkExceptions);

            JsonObjectRequest deeplinkExceptionsRequest = new JsonObjectRequest(
                    Request.Method.GET,
                    urlDeeplinkExceptions,
                    null,
                    response -> {
                        try {
                            List<String> rutasExcluidas = new ArrayList<>();
                            // Expects a top-level excluded_routes array of strings. A missing key
                            // or a non-string entry throws; the error is only logged and
                            // procesarIntent is not called for this launch.
                            JSONArray excluded_routes = response.getJSONArray("excluded_routes");
                            for (int i = 0; i < excluded_routes.length(); i++) {
                                rutasExcluidas.add(excluded_routes.getString(i));
                            }
                            Config.setRutasExcluidasDeeplink(rutasExcluidas);
                            Log.d("DeeplinkExceptions", "Las Rutas de Deeplinks excluidas se han almacenado. Rutas: " + rutasExcluidas);
                            // The launching intent's link is processed only after the rules are
                            // stored, or after the request fails, so the exclusion check sees the
                            // fetched list whenever it arrived.
                            procesarIntent(getIntent());
                        } catch (Exception e) {
                            Log.e("DeeplinkExceptions", "Error procesando excepciones deeplink: " + e.getMessage());
                        }
                    },
                    error -> {
                        Log.e("DeeplinkExceptions", "Error al obtener excepciones deeplink: " + error.getMessage());
                        // On failure the link is still processed; procesarIntent then uses
                        // whatever Config already holds, and does nothing if that is null.
                        procesarIntent(getIntent());
                    }
            );

            // The requests above are only built here; they are queued at the end of onCreate so
            // the layout, WebView and its clients exist before any response arrives.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            // Stored in a static field so the Volley callbacks, procesarIntent and other classes
            // all reach this same WebView.
            GadminAPP.webView = findViewById(R.id.mainWebView);

            // With no network at startup the dialog that closes the app is shown and setup stops
            // here: no receiver is registered, no request is queued and no page is loaded.
            if (!isNetworkAvailable()) {
                Log.d("Locale", "No hay conexion a internet en el arranque de la aplicacion");
                showNoConnectionDialog(true);
                return;
            }

            // Runs on each connectivity broadcast, but acts only when the state changes between
            // connected and disconnected.
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean wasConnected = isConnected;
                    isConnected = isNetworkAvailable(); // Actualizar estado

                    // Si perdemos conexión
                    if (!isConnected && wasConnected) {
                        Log.d("Locale", "No hay conexion a internet");
                        showNoConnectionDialog(false);
                        // Stops any load in progress once connectivity is lost; the dialog here
                        // only informs and does not close the app.
                        GadminAPP.webView.stopLoading();
                    }
                    // Si recuperamos conexión
                    else if (isConnected && !wasConnected) {
                        // Reloads the current page as soon as connectivity returns.
                        GadminAPP.webView.reload();
                    }
                }
            };
            // Unregistered in onDestroy, where a null check covers the early offline return that
            // never reaches this line.
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            WebSettings webSettings = GadminAPP.webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Fixes text zoom at 100% so the system font-size setting does not scale the page
            // text.
            webSettings.setTextZoom(100);

            GadminAPP.webView.setWebChromeClient(new WebChromeClient() {

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    // Keeps the callback until onActivityResult delivers the files; returning true
                    // tells the WebView that the app will complete it.
                    uploadMessage = filePathCallback;

                    openFileChooserActivity();

                    return true;
                }

                // Shows the page's alert() as a non-cancelable app-styled dialog; result.confirm()
                // must be called or the page's script stays blocked waiting.
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    new AlertDialog.Builder(MainActivity.this, R.style.DialogAppTheme)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setCancelable(false)
                            .create()
                            .show();

                    return true;
                }

                // Maps confirm() to OK and Cancel. Because the dialog is non-cancelable, it can
                // only close through a button, so one of confirm or cancel is reported back.
                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final  JsResult result) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.cancel();
                                        }
                                    })
                            .setCancelable(false)
                            .create()
                            .show();

                    return true;
                }

                private void openFileChooserActivity() {
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    // Any MIME type is offered, limited to openable content and shown through a
                    // system chooser.
                    i.setType("*/*");
                    startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
                }
            });

            GadminAPP.webView.setDownloadListener(new DownloadListener() {

                @Override
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {
                    // Downloads are not fetched by the WebView; the URL is handed to whichever app
                    // handles ACTION_VIEW for it.
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });

            GadminAPP.setContext(this);
            // When subscription resolves, subscribes to the topic in
            // TopicSubscription.codigoSuscripcion, or to the generic topic otro when that code is
            // null or empty.
            TopicSubscription.suscribirse(new TopicSubscriptionInterface() {
                @Override
                public void onSuccess() {
                    if(TopicSubscription.codigoSuscripcion != null && !TopicSubscription.codigoSuscripcion.isEmpty()) {
                        FirebaseMessaging.getInstance().subscribeToTopic(TopicSubscription.codigoSuscripcion);
                        Log.d("Locale", "Realizando suscripcion a topic: " + TopicSubscription.codigoSuscripcion);
                    } else {
                        FirebaseMessaging.getInstance().subscribeToTopic("otro");
                        Log.d("Locale","Realizando suscripcion a topic generico (otro)");
                    }
                }
            });

            // Assumes the configured URL already has a query string, since the parameters start
            // with &: base?x=1 becomes
            // base?x=1&appVersionCode=<version>&gMobile=1&app=1&fullVersion=1.
            URLWebView += "&appVersionCode=" + BuildConfig.VERSION_NAME + "&gMobile=1&app=1&fullVersion=1";
            // The host is taken from the configured URL with its parameters and given to
            // MyWebViewClient; the QR, party and redirect URLs loaded below do not change it.
            String URLWebViewHost = Uri.parse(URLWebView).getHost();

            GadminAPP.webView.setWebViewClient(new MyWebViewClient(URLWebViewHost, this) {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // While offline, navigation is consumed and the non-closing dialog is shown;
                    // otherwise MyWebViewClient makes the decision.
                    if (!isNetworkAvailable()) {
                        showNoConnectionDialog(false);
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, request);
                }

                public void onPageFinished(WebView view, String url) {
                    Log.d("Locale", "Página cargada: " + url);
                    // Makes the WebView visible once any page finishes loading.
                    GadminAPP.webView.setVisibility(View.VISIBLE);
                }
            });

            // Queued only now, after the WebView and its clients exist, since both responses act
            // on the WebView.
            queue.add(connectionRequest);
            queue.add(deeplinkExceptionsRequest);

            // Modo de caché por defecto
            GadminAPP.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // Timestamp.toString renders the current time as yyyy-mm-dd hh:mm:ss.fffffffff, which
            // becomes the ts parameter.
            Timestamp timestamp = new Timestamp(new Date().getTime());
            // Order of precedence: scanned code, then party URL, then notification redirect, then
            // the default domain lookup; only the first non-null value applies.
            if(dataQR != null) {
                // String.replace changes every ?, so this relies on the URL having exactly one:
                // base?x=1 becomes base/play-hub.php?x=1.
                URLWebView = URLWebView.replace("?", "/play-hub.php?");
                // The scanned content is percent-encoded so characters such as & or = inside it
                // cannot split the query string.
                URLWebView += "&bet=" + Uri.encode(dataQR);
                URLWebView += "&ts=" + timestamp.toString();

                // Interfaz JavaScript para abrir el escáner QR
                GadminAPP.webView.addJavascriptInterface(new Object() {
                    // Exposed to page JavaScript as resultadosAPP.performClick(), which opens the
                    // QRCode activity; the same bridge is registered in every branch, so pages
                    // from any starting point can open the scanner.
                    @JavascriptInterface
                    public void performClick() {
                        Intent scanner = new Intent(GadminAPP.getContext(), QRCode.class);
                        startActivity(scanner);
                    }
                }, "resultadosAPP");

                GadminAPP.webView.loadUrl(URLWebView);
            } else if(QRPartyUrl != null) {
                // The party URL is loaded exactly as given, without the app parameters appended
                // above.
                URLWebView = QRPartyUrl;
                // Interfaz JavaScript para abrir el escáner QR
                GadminAPP.webView.addJavascriptInterface(new Object() {
                    @JavascriptInterface
                    public void performClick() {
                        Intent scanner = new Intent(GadminAPP.getContext(), QRCode.class);
                        startActivity(scanner);
                    }
                }, "resultadosAPP");

                GadminAPP.webView.loadUrl(URLWebView);
            } else if(urlRedirect != null) {
                // Redirect URL carried by a notification tap, also loaded exactly as given.
                URLWebView = urlRedirect;
                // Interfaz JavaScript para abrir el escáner QR
                GadminAPP.webView.addJavascriptInterface(new Object() {
                    @JavascriptInterface
                    public void performClick() {
                        Intent scanner = new Intent(GadminAPP.getContext(), QRCode.class);
                        startActivity(scanner);
                    }
                }, "resultadosAPP");

                GadminAPP.webView.loadUrl(URLWebView);
            } else {
                GadminAPP.webView.addJavascriptInterface(new Object() {
                    @JavascriptInterface
                    public void performClick() {
                        Intent scanner = new Intent(GadminAPP.getContext(), QRCode.class);
                        startActivity(scanner);
                    }
                }, "resultadosAPP");

                // No explicit target, so nothing is loaded here; loading is left to
                // GetDomainClientAsyncTask.
                new GetDomainClientAsyncTask(this).execute();
            }
            SharedPreferences preferencias = getSharedPreferences("preferencias", MODE_PRIVATE);

            Date fechaActual = new Date();
            // The default is a fixed date in 2000 rendered by Date.toString, so on the first run
            // the five-day check passes.
            String fecha_ultima_peticion_string = preferencias.getString("ultima_peticion_notificacion_permiso", new Date("01/01/2000").toString());
            // Parses the Date.toString format that is saved below; Locale.US matches the English
            // day and month names that format uses.
            Date fecha_ultima_peticion_date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(fecha_ultima_peticion_string);

            long difference = Math.abs(fechaActual.getTime() - fecha_ultima_peticion_date.getTime());
            // Whole days, truncated: 5 days and 23 hours gives 5, which is not greater than 5, so
            // the prompt comes back only from the sixth full day. Math.abs keeps the gap positive
            // if the clock moved backwards.
            long daysBetween = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);

            // Prompts only on Android 13 or later, when more than five days have passed since the
            // last prompt and the permission is still not granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && daysBetween > 5
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {

                // The prompt date is saved before the request, and commit() writes it
                // synchronously, so the throttle holds even if the app closes during the prompt.
                preferencias.edit().putString("ultima_peticion_notificacion_permiso", fechaActual.toString()).commit();

                // Request code 2 matches the case handled in onRequestPermissionsResult.
                int permissionCode = 2;
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, permissionCode);
            }
        } catch (Exception e) {
            // Any exception during setup, including a failed date parse, is only logged, and the
            // activity stays in whatever state it had reached.
            Log.d("Catch - MainActivity", "Error al cargar MainActivity");
        }
    }

    /**
     * Saves the three extras from the current intent so onCreate can restore them after
     * recreation; setIntent in onNewIntent makes these the latest link's extras.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("QRCode", getIntent().getStringExtra("QRCode"));
        outState.putSerializable("QRPartyUrl", getIntent().getStringExtra("QRPartyUrl"));
        outState.putSerializable("urlRedirect", getIntent().getStringExtra("urlRedirect"));
    }

    private void handleDeepLink(Intent intent) {

    }

    /**
     * A link whose path matches an excluded rule is handed to an external browser and the task is
     * finished; any other link is loaded in the WebView with the app parameters. Does nothing when
     * the intent has no URI or no rules are stored.
     */
    private void procesarIntent(Intent intent) {
        Uri data = intent.getData();
        List<String> rutasExcluidasDeeplink = Config.getRutasExcluidasDeeplink();
        Log.d("DeeplinkExceptions", "Las Rutas de Deeplinks excluidas se han obtenido de Config. Rutas: " + rutasExcluidasDeeplink);
        if (data != null && rutasExcluidasDeeplink != null) {
            String path = data.getPath();
            Log.d("DeeplinkExceptions", "Analizando Ruta de Deeplink: " + path);

            for (String regla : rutasExcluidasDeeplink) {
                // Rules ending in / act as prefixes, others as exact paths: rule /pay/ matches
                // /pay/123, while rule /pay matches only /pay.
                boolean match = regla.endsWith("/") ? path.startsWith(regla) : path.equals(regla);
                if (match) {
                    String handled = data.getQueryParameter("handledByApp");
                    // handledByApp=true means the link came back after an earlier hand-off, so the
                    // app just closes instead of sending it to the browser again.
                    if ("true".equals(handled)) {
                        finishAffinity();
                        return;
                    }
                    // Marks the link so that, if the browser routes it back to this app, the check
                    // above ends the round trip.
                    Uri uriWithFlag = data.buildUpon()
                            .appendQueryParameter("handledByApp", "true")
                            .build();

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uriWithFlag);
                    // Targets one browser package first; if starting it throws, for example
                    // because it is not installed, the package is cleared and the system picks a
                    // handler.
                    browserIntent.setPackage("com.android.chrome");
                    try {
                        startActivity(browserIntent);
                    } catch (Exception e) {
                        browserIntent.setPackage(null);
                        startActivity(browserIntent);
                    }
                    // finishAffinity closes this activity and the ones below it in the task after
                    // the hand-off.
                    finishAffinity();
                    Log.d("DeeplinkExceptions", "Abrimos navegador: " + path);
                    return;
                }
            }

            // Abrir app y cargar en WebView
            Log.d("DeeplinkExceptions", "Abrimos app: " + path);
            // TokenManager receives new tokens from MyFirebaseMessagingService.onNewToken; the
            // value here is appended to the link as a query parameter.
            String oneSignalID = TokenManager.getToken();
            StringBuilder newUrl = new StringBuilder(data.toString());
            // Picks & or ? depending on whether the link already has a query: /a?x=1 gets
            // &appVersionCode=..., while /a gets ?appVersionCode=....
            if (data.toString().contains("?")) {
                newUrl.append("&appVersionCode=").append(BuildConfig.VERSION_NAME)
                        .append("&gMobile=1&app=1&fullVersion=1&OneSignal=").append(oneSignalID);
            } else {
                newUrl.append("?appVersionCode=").append(BuildConfig.VERSION_NAME)
                        .append("&gMobile=1&app=1&fullVersion=1&OneSignal=").append(oneSignalID);
            }
            String finalUrl = newUrl.toString();
            if (GadminAPP.webView != null) {
                // Skips loading when the WebView has not been created; the load is posted to the
                // view's queue so it runs on its thread after current work.
                GadminAPP.webView.post(() -> GadminAPP.webView.loadUrl(finalUrl));
            }
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // False when there is no active network or it is not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate returned early while offline, in which case there is nothing to
        // unregister.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls, including onSaveInstanceState, see
        // this link's extras.
        setIntent(intent);

        procesarIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; only at its start does it ask for confirmation
        // before finishing the activity.
        if (GadminAPP.webView.canGoBack()) {
            GadminAPP.webView.goBack();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogAppTheme);
            builder.setTitle(R.string.SALIR_TITULO);
            builder.setMessage(R.string.SALIR_MENSAJE);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog,int which) {
                    finish();
                }

            });
            builder.setNegativeButton(android.R.string.no, null);

            builder.show();
        }
    }

    /**
     * Installs app.apk from the given directory through a FileProvider URI with read access
     * granted; nothing happens below Android 7.0. The authority <package>.fileprovider must be
     * declared as a provider for getUriForFile to succeed.
     */
    protected void install(String path) {
        File fileLocation = new File(path, "app.apk");
        Uri fileURI = null;
        Intent intentInst = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intentInst = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            fileURI = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".fileprovider", fileLocation);
            intentInst.setDataAndType(fileURI, "application/vnd.android.package-archive");
            intentInst.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intentInst);
        }
    }

    /**
     * Opens the given link in an external app through ACTION_VIEW.
     */
    public void downloadFile(String file) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(file));
        startActivity(i);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            // Code 1: on grant, opens the last link recorded by GadminAPP.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadFile(GadminAPP.getLastLinkVisited());
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                }
                return;
            }
        }
    }

    /**
     * closeApp true gives a Close button that finishes the activity, used at startup; false gives
     * a button that only dismisses, used when connectivity drops or navigation is blocked.
     */
    public void showNoConnectionDialog(Boolean closeApp) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogAppTheme);
        if (closeApp) {
            builder.setTitle(R.string.SIN_CONEXION_TITULO);
            builder.setMessage(R.string.SIN_CONEXION_MENSAJE);
            builder.setPositiveButton(R.string.CERRAR, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {
            builder.setTitle(R.string.SIN_CONEXION_TITULO);
            builder.setMessage(R.string.SIN_CONEXION_MENSAJE);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

        }
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();
    }
}
