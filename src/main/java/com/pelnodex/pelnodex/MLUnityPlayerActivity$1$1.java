package com.pelnodex.pelnodex;

import android.content.DialogInterface;

/**
 * "Quit" button: sends the failure reason to support, then closes the app.
 */
class MLUnityPlayerActivity$1$1 implements DialogInterface.OnClickListener {
    final MLUnityPlayerActivity activity;
    final String reasonForFailure;

    MLUnityPlayerActivity$1$1(MLUnityPlayerActivity activity, String reasonForFailure) {
        this.activity = activity;
        this.reasonForFailure = reasonForFailure;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        // The email chooser is started before finishAffinity closes every activity in this task.
        this.activity.MailSupport(reasonForFailure);
        this.activity.finishAffinity();
    }
}
