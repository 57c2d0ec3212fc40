package es.renleza.latrece;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Starts the scanner and hands its result to MainActivity: a URL as QRPartyUrl, any other code
 * as QRCode. A cancelled scan hands on nothing.
 */
public class QRCode extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scan starts at once. This activity shows nothing of its own and always ends in
        // onActivityResult.
        new IntentIntegrator(this).initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // Null contents means a cancelled scan. Nothing is started then, but finish() still runs.
        if (result != null && result.getContents() != null) {
            String contents = result.getContents();
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            boolean esUrl = contents.startsWith("http://") || contents.startsWith("https://");
            intent.putExtra(esUrl ? "QRPartyUrl" : "QRCode", contents);
            startActivity(intent);
        }
        finish();
    }
}
