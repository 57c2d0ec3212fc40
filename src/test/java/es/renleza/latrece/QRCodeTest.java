/*
 * Runs QRCode under Robolectric and answers the scanner intent it starts the way the ZXing library
 * would. It then checks the intent handed to MainActivity and launches it to see which URL the
 * WebView loads. A plain code, a URL code and a cancelled scan each take a different path.
 */
package es.renleza.latrece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.Robolectric;

public class QRCodeTest extends AppHarness {

    /** Scans with QRCode and hands the scanner's answer back as the library returns it. */
    private static Intent scan(int resultCode, String contents) {
        // setup runs onCreate, which starts the scanner at once.
        QRCode qr = Robolectric.buildActivity(QRCode.class).setup().get();
        Intent scanIntent = shadowOf(qr).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scanIntent.getAction());
        // The code travels under SCAN_RESULT, the key parseActivityResult reads; a cancelled scan
        // sends no data.
        Intent answer = contents == null ? null : new Intent().putExtra("SCAN_RESULT", contents);
        shadowOf(qr).receiveResult(scanIntent, resultCode, answer);
        // QRCode finishes after every result, whether or not it hands one on.
        assertTrue(qr.isFinishing());
        // Null when QRCode started nothing after the scan.
        return shadowOf(qr).getNextStartedActivity();
    }

    @Test
    public void plainCodeLoadsThePlayHubWithTheBet() throws Exception {
        Intent back = scan(Activity.RESULT_OK, "ABC123");
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // NEW_TASK with CLEAR_TASK replaces the old task, so the relaunched MainActivity stands
        // alone.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, back.getFlags());
        setNetwork(true);
        launch(back);
        assertTrue(await(() -> loadedUrl() != null));
        // A plain code loads play-hub.php with the code as bet and a ts parameter; ts varies,
        // hence the pattern.
        assertTrue(loadedUrl().matches("https://[^?]+/play-hub\\.php\\?.*&bet=ABC123&ts=.+"));
    }

    @Test
    public void urlCodeLoadsThatUrl() throws Exception {
        Intent back = scan(Activity.RESULT_OK, "https://fiesta.example/mesa/7");
        assertEquals("https://fiesta.example/mesa/7", back.getStringExtra("QRPartyUrl"));
        setNetwork(true);
        launch(back);
        assertTrue(await(() -> "https://fiesta.example/mesa/7".equals(loadedUrl())));
    }

    @Test
    public void cancelledScanStartsNothing() {
        // Cancelled: there are no contents, so QRCode starts nothing.
        assertNull(scan(Activity.RESULT_CANCELED, null));
    }
}
