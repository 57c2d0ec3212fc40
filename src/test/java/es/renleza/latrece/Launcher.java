package es.renleza.latrece;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start, not a test: `mvn test -Dtest=Launcher [-Dlink=<url>]` launches MainActivity
 * with the launcher intent (or a VIEW intent for the link) against the backend stand-in and
 * prints what the screen shows.
 */
public class Launcher extends AppHarness {

    @Test
    public void start() throws Exception {
        setNetwork(true);
        String link = System.getProperty("link");
        // setPackage keeps the VIEW intent inside this app instead of resolving it among other
        // handlers.
        Intent intent = link == null ? launcherIntent()
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app().getPackageName());
        MainActivity activity = launch(intent).get();
        // Stops at the first of three: a dialog, the activity finishing (e.g. a link sent to the
        // browser), or a load of the link. The result is ignored, so after 10 seconds it prints
        // whatever state there is.
        await(() -> ShadowAlertDialog.getLatestDialog() != null || activity.isFinishing()
                || (loadedUrl() != null && (link == null || loadedUrl().startsWith(link))));
        System.out.println("Loaded URL: " + loadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            ShadowAlertDialog shown = shadowOf(dialog);
            System.out.println("Dialog: " + shown.getTitle() + " / " + shown.getMessage());
        }
        // Null when nothing was started outside the app.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("Started: " + started.getAction() + " " + started.getData());
        }
    }
}
