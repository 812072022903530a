// Stand-in for the Google Mobile Ads SDK, which no registry here serves. An ad service is not
// rebuilt: loads succeed on the main thread, and a shown ad is a plain dialog that says it is one.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.AlertDialog;

public class MobileAds {
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }

    /**
     * The full-screen ad of the stand-in: a dialog that says it is an ad; closing it tells the
     * callback, where one is set.
     */
    public static void showFullScreenAd(Activity activity, String title,
                                        FullScreenContentCallback callback) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage("Ad")
                .setPositiveButton(android.R.string.ok, null)
                .create();
        if (callback != null) {
            dialog.setOnDismissListener(d -> callback.onAdDismissedFullScreenContent());
        }
        dialog.show();
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
        }
    }
}
