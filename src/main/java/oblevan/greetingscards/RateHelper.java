/*
 * Builds a fresh dialog on the held activity at each showRateDialog call, and keeps no record of
 * the user's choice.
 */
package oblevan.greetingscards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Asks the user to rate the app. Rate opens this app's page in the store, Later closes the dialog.
 */
public class RateHelper {

    /**
     * This activity both owns the dialog and starts the store intent.
     */
    private final Activity activity;

    public RateHelper(Activity activity) {
        this.activity = activity;
    }

    public void showRateDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rateTitle)
                .setMessage(R.string.rateMessage)
                .setPositiveButton(R.string.rateNow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNegativeButton(R.string.rateLater, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing is stored here, so a later showRateDialog call asks again.
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
