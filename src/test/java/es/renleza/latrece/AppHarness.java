/*
 * Shared base for the Robolectric tests. Before each test it starts the Backend HTTPS server. Its
 * static helpers set the shadowed connectivity, build the launcher intent, launch MainActivity
 * through its lifecycle, read the URL last loaded into the app-wide WebView, and poll the main
 * looper until a condition holds. Tests set the network before launching, because the activity
 * checks connectivity as it starts.
 */
package es.renleza.latrece;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.Backend;

/** Starts the backend stand-in and launches the app's activities as Android would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    @Before
    public void startBackend() throws Exception {
        // Backend.start returns at once if port 443 is already bound, so calling it before every
        // test keeps one server per JVM.
        Backend.start();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setNetwork(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null clears the active network, which is how no connection is shown to the app;
        // up reports a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The intent a phone's launcher sends, as the manifest declares it. */
    static Intent launcherIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // setup drives create, start, resume and visible, so MainActivity's start-up work has been
        // queued when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static String loadedUrl() {
        // Reads the static GadminAPP.webView, so it reflects whichever activity set it last.
        return shadowOf(GadminAPP.webView).getLastLoadedUrl();
    }

    /** Runs the main looper until the condition holds, for 10 seconds at most. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling runs the main-thread tasks queued so far, such as Volley responses posted
            // back from its network threads; the sleep gives those threads time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        // False on timeout; callers wrap it in assertTrue.
        return false;
    }
}
