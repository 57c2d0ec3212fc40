package es.renleza.latrece;

import android.app.Application;
import android.content.Context;
import android.webkit.WebView;

/**
 * The app's Application: holds the main WebView, the current context and the last link that
 * MyWebViewClient handled, shared process-wide.
 */
public class GadminAPP extends Application {
    public static WebView webView;
    private static Context context;
    static String lastLinkVisited;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity is created, so TokenManager and TopicSubscription can read
        // getContext() from their first call.
        setContext(this);
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }

    public static String getLastLinkVisited() {
        return lastLinkVisited;
    }
}
