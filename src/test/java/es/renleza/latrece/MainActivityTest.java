/*
 * Drives MainActivity against the Backend server and checks each behaviour it shows. It covers the
 * start URL, the connectivity dialogs, link routing through MyWebViewClient, deep links, topic
 * subscription, the page's JavaScript bridge, the file chooser, JavaScript dialogs, downloads,
 * back navigation and the notification permission prompt. Most tests begin with start(), which
 * waits for the client start URL, and then act on the static GadminAPP.webView through its shadow.
 * Dialogs are read as the latest AlertDialog and answered by clicking a button, after which the
 * main looper is idled so the click's handlers run.
 */
package es.renleza.latrece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class MainActivityTest extends AppHarness {
    /**
     * Client domain plus the app's parameters. Tests compare whole URLs, so parameter order and
     * version must match the built URL exactly.
     */
    private static final String START_URL = "https://www.client.example?gMobile=1&app=1&appVersionCode=6.1.1&nogoogleplay=1";

    private MainActivity start() throws Exception {
        setNetwork(true);
        MainActivity activity = launch(launcherIntent()).get();
        // Fails the test if the start URL isn't loaded within await's ten seconds.
        assertTrue(await(() -> START_URL.equals(loadedUrl())));
        return activity;
    }

    /**
     * Always the most recent AlertDialog, so a newer dialog replaces the one read earlier.
     */
    private static ShadowAlertDialog shownDialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs whatever the button's listener posted, such as finishing the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startLoadsTheClientDomainFromTheProvider() throws Exception {
        // The first launch loads the domain the provider answered for the client.
        start();
        // With the provider unreachable (no certificate is trusted), the stored URL loads.
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            // An empty PKCS12 store trusts no certificate, so any handshake through this factory
            // fails.
            KeyStore none = KeyStore.getInstance("PKCS12");
            none.load(null, null);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(none);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            launch(launcherIntent());
            // The expected URL is whatever Config holds after the successful launch above.
            assertTrue(await(() -> Config.getUrlWebView().equals(loadedUrl())));
        } finally {
            // Restored so that later tests can reach the Backend again.
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        }
    }

    @Test
    public void noNetworkAtStartShowsDialogWhoseButtonClosesTheApp() {
        // Network is down before launch: the activity shows the dialog and never sets a
        // WebViewClient, so no link is routed.
        setNetwork(false);
        MainActivity activity = launch(launcherIntent()).get();
        assertEquals(app().getString(R.string.SIN_CONEXION_TITULO), shownDialog().getTitle());
        assertEquals(app().getString(R.string.SIN_CONEXION_MENSAJE), shownDialog().getMessage());
        assertNull(shadowOf(GadminAPP.webView).getWebViewClient());
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button finishes the activity rather than retrying.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void losingTheNetworkShowsDialogAndGettingItBackReloads() throws Exception {
        MainActivity activity = start();
        setNetwork(false);
        // Robolectric delivers the broadcast to the receivers the activity registered; idling runs
        // them.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.SIN_CONEXION_TITULO), shownDialog().getTitle());
        // Counted before reconnecting, so exactly one more reload is expected when the network
        // returns.
        int reloads = shadowOf(GadminAPP.webView).getReloadInvocations();
        setNetwork(true);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(reloads + 1, shadowOf(GadminAPP.webView).getReloadInvocations());
    }

    @Test
    public void domainExceptionsFillConfigAndReload() throws Exception {
        setNetwork(true);
        // Doesn't use start(): the domain exception list arrives by its own request, and the
        // reload it triggers is awaited directly.
        launch(launcherIntent());
        assertTrue(await(() -> shadowOf(GadminAPP.webView).getReloadInvocations() > 0));
        assertTrue(Config.getExcepcionesDominio().contains("partner.example"));
        // The ##EXTERNA## marker stays part of the stored entry.
        assertTrue(Config.getExcepcionesDominio().contains("pagos.example##EXTERNA##"));
    }

    /**
     * MyWebViewClient only calls getUrl on the request, so answering every method with the parsed
     * Uri is enough.
     */
    private static boolean follow(String url) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        // True when the app handled the link itself, false when the WebView should load it.
        return shadowOf(GadminAPP.webView).getWebViewClient().shouldOverrideUrlLoading(GadminAPP.webView, request);
    }

    @Test
    public void linksInThePageAreRouted() throws Exception {
        MainActivity activity = start();
        // Waits until the exception domains are in, so the partner and pop-up links below are
        // routed by them instead of being sent outside.
        assertTrue(await(() -> Config.comprobarDominioPerteneceALasExcepciones("partner.example")));

        assertTrue(follow("https://www.client.example/cuenta"));
        // Own-domain link: the app parameters are appended before it loads, for example /cuenta
        // gains gMobile, app, appVersionCode and nogoogleplay.
        assertEquals("https://www.client.example/cuenta?gMobile=1&app=1&appVersionCode=6.1.1&nogoogleplay=1", loadedUrl());
        // The link is recorded as followed, without the added parameters.
        assertEquals("https://www.client.example/cuenta", GadminAPP.getLastLinkVisited());

        // An exception domain without the marker returns false, leaving the WebView to load it.
        assertFalse(follow("https://partner.example/reserva"));

        assertTrue(follow("https://pagos.example/pagar"));
        // A marked domain opens in a dialog whose view is a new WebView loading the link
        // unchanged.
        WebView popUp = (WebView) shownDialog().getView();
        assertEquals("https://pagos.example/pagar", shadowOf(popUp).getLastLoadedUrl());

        assertTrue(follow("https://otra.example/noticia"));
        // Any other host leaves the app through an ACTION_VIEW intent.
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("https://otra.example/noticia"), outside.getData());

        setNetwork(false);
        // With the network down, an own-domain link still returns true, and the no-connection
        // dialog appears.
        assertTrue(follow("https://www.client.example/otra"));
        assertEquals(app().getString(R.string.SIN_CONEXION_TITULO), shownDialog().getTitle());
    }

    @Test
    public void deepLinkToExcludedRouteOpensBrowserAndOtherPathsLoadInApp() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://client.example/tienda/zapatillas"));
        // Checks that the manifest's intent filter resolves this link to MainActivity, so the test
        // enters the app as a real deep link would.
        assertEquals(MainActivity.class.getName(),
                app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        setNetwork(true);
        // A saved token is appended to later loads as a query parameter, as the URLs asserted
        // below show.
        TokenManager.saveToken("tok-1");
        MainActivity excluded = launch(new Intent(link).setPackage(app().getPackageName())).get();
        // An excluded route makes the activity hand the link on and finish instead of loading it.
        assertTrue(await(excluded::isFinishing));
        Intent browser = shadowOf(excluded).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser receives the link with handledByApp=true added.
        assertEquals("https://client.example/tienda/zapatillas?handledByApp=true", browser.getDataString());

        ActivityController<MainActivity> controller = launch(launcherIntent());
        assertTrue(await(() -> (START_URL + "&OneSignal=tok-1").equals(loadedUrl())));
        // newIntent delivers the deep link to the running activity, as when the app is already
        // open.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://client.example/ofertas")));
        // A deep link gets a different parameter set than the start URL: appVersionCode comes
        // first, fullVersion replaces nogoogleplay, and the token comes last.
        assertTrue(await(() -> ("https://client.example/ofertas?appVersionCode=6.1.1&gMobile=1&app=1"
                + "&fullVersion=1&OneSignal=tok-1").equals(loadedUrl())));
    }

    @Test
    public void subscribesToTheDeviceLanguageOrToOtro() throws Exception {
        Locale device = Locale.getDefault();
        try {
            // The expected topics show a language the code data lists subscribing under its own
            // code ("ca"), while an unlisted one ("de") subscribes to otro.
            Locale.setDefault(new Locale("ca"));
            start();
            // Log entries build up across both starts in one test, hence the counts of one and
            // then two.
            assertTrue(await(() -> ShadowLog.getLogsForTag("FirebaseMessaging").size() == 1));
            assertEquals("subscribeToTopic: ca", ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg);

            Locale.setDefault(Locale.GERMAN);
            start();
            assertTrue(await(() -> ShadowLog.getLogsForTag("FirebaseMessaging").size() == 2));
            assertEquals("subscribeToTopic: otro", ShadowLog.getLogsForTag("FirebaseMessaging").get(1).msg);
        } finally {
            // Restored so that other tests see the JVM's own locale.
            Locale.setDefault(device);
        }
    }

    @Test
    public void pageQrButtonStartsTheScanner() throws Exception {
        MainActivity activity = start();
        // The object registered under resultadosAPP; calling performClick reflectively is what the
        // page's script would do.
        Object bridge = shadowOf(GadminAPP.webView).getJavascriptInterface("resultadosAPP");
        Method performClick = bridge.getClass().getMethod("performClick");
        // setAccessible lets the call through even if the bridge's class isn't public.
        performClick.setAccessible(true);
        performClick.invoke(bridge);
        Intent scanner = shadowOf(activity).getNextStartedActivity();
        // The scan goes through QRCode, which starts the scanner itself.
        assertEquals(QRCode.class.getName(), scanner.getComponent().getClassName());
    }

    /** Robolectric has no WebView provider: this does the provider's parseResult for one file. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // One URI from the result's data when the result is RESULT_OK, null for any other
            // code.
            return resultCode == Activity.RESULT_OK ? new Uri[] {data.getData()} : null;
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowFileChooserParams.class)
    public void fileInputOpensChooserAndReturnsTheChosenFile() throws Exception {
        MainActivity activity = start();
        List<Uri[]> chosen = new ArrayList<>();
        // Each delivery adds one array, so a size of 1 shows the callback ran exactly once.
        ValueCallback<Uri[]> callback = chosen::add;
        // Params are passed as null; the chooser checked below wraps an ACTION_GET_CONTENT intent.
        shadowOf(GadminAPP.webView).getWebChromeClient().onShowFileChooser(GadminAPP.webView, callback, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri file = Uri.parse("content://documentos/1");
        // The result goes to the activity, which hands the parsed URI to the callback it kept.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, chosen.size());
        assertEquals(file, chosen.get(0)[0]);
    }

    @Test
    public void javascriptAlertAndConfirmAnswerThePage() throws Exception {
        start();
        List<Boolean> answers = new ArrayList<>();
        WebChromeClient chrome = shadowOf(GadminAPP.webView).getWebChromeClient();
        // The listener records getResult when the dialog completes the JsResult.
        chrome.onJsAlert(GadminAPP.webView, START_URL, "Guardado", new JsResult(r -> answers.add(r.getResult())));
        assertEquals("Guardado", shownDialog().getMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        // OK on an alert confirms it, recorded as true.
        assertEquals(List.of(true), answers);
        JsResult confirm = new JsResult(r -> answers.add(r.getResult()));
        chrome.onJsConfirm(GadminAPP.webView, START_URL, "¿Borrar?", confirm);
        assertEquals("¿Borrar?", shownDialog().getMessage());
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative button cancels the confirm, which the shadow records.
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void downloadLinkOpensOutside() throws Exception {
        MainActivity activity = start();
        // The download isn't fetched in the app; its URL goes to an outside viewer.
        shadowOf(GadminAPP.webView).getDownloadListener()
                .onDownloadStart("https://www.client.example/factura.pdf", "", "", "application/pdf", 10);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.client.example/factura.pdf", view.getDataString());
    }

    @Test
    public void backGoesBackThenAsksBeforeClosing() throws Exception {
        MainActivity activity = start();
        // canGoBack is forced to true, so the first back press moves back in WebView history
        // instead of asking.
        shadowOf(GadminAPP.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(GadminAPP.webView).getGoBackInvocations());
        shadowOf(GadminAPP.webView).setCanGoBack(false);
        activity.onBackPressed();
        // With no history, a back press asks first and doesn't finish yet.
        assertEquals(app().getString(R.string.SALIR_TITULO), shownDialog().getTitle());
        assertFalse(activity.isFinishing());
        click(AlertDialog.BUTTON_POSITIVE);
        // Only the positive answer closes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationPermissionIsAskedAtMostEveryFiveDays() throws Exception {
        // Saved because the zone is set for the whole JVM.
        TimeZone device = TimeZone.getDefault();
        try {
            // A zone whose short name ("CET") the deprecated Date(String) parser does not know.
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
            MainActivity first = start();
            assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                    shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
            MainActivity second = start();
            // A second start right after, well inside five days, requests nothing.
            assertNull(shadowOf(second).getLastRequestedPermission());
        } finally {
            TimeZone.setDefault(device);
        }
    }
}
