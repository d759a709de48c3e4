package com.pelnodex.pelnodex;

import android.content.DialogInterface;

/**
 * "Open Play Store" button: opens the store listing, then closes the app.
 */
class MLUnityPlayerActivity$1$2 implements DialogInterface.OnClickListener {
    final MLUnityPlayerActivity activity;

    MLUnityPlayerActivity$1$2(MLUnityPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // The store intent is launched before the activities finish.
        this.activity.OpenMLStorePage();
        // Then close the entire app after taking them to the play store
        dialog.cancel();
        this.activity.finishAffinity();
    }
}
