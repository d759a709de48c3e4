/*
 * Player activity, built on the Firebase messaging Unity activity, that runs a PiracyChecker
 * install check on creation. The check requires Google Play as the installer, plus signing and
 * debug checks. When the check rejects the install for a reason it counts, it shows a dialog: one
 * button opens the store listing, the other writes a support email containing a failure code.
 * Either button then calls finishAffinity to close the app's activities. The activity also holds
 * the AppUpdateManager that MLAndroidUtils.DoImmediateUpdate creates, and it reports that update
 * flow's result in onActivityResult under request code 99919. The checker is created before
 * super.onCreate and destroyed in onDestroy.
 */
package com.pelnodex.pelnodex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.github.javiersantos.piracychecker.PiracyChecker;
import com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.InstallerID;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.firebase.MessagingUnityPlayerActivity;

public class MLUnityPlayerActivity extends MessagingUnityPlayerActivity
{
    /**
     * Public so MLAndroidUtils can create and store it; it stays null until DoImmediateUpdate
     * first runs, and onActivityResult checks for that.
     */
    public AppUpdateManager appUpdateManager;
    /**
     * Assigned in ValidateInstall during onCreate and destroyed in onDestroy.
     */
    private PiracyChecker pc;

    /**
     * Works like MLAndroidUtils.OpenPlayStorePage, but starts the intents from this activity.
     * Package-private access lets the nested listener classes call it.
     */
    final void OpenMLStorePage()
    {
        String packageName = this.getPackageName();

        // creating a ref to the market page for this app, so this will link to Google Play's version
        Uri marketUri = Uri.parse("market://details?id=" + packageName);

        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);

        // setting some flags
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try
        {
            this.startActivity(intent);

        }
        catch (ActivityNotFoundException e)
        {
            //If we couldn't find the play store then we will open the web page
            this.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    final void MailSupport(String errorMessage)
    {
        // The installer code is "1" when the legacy market package is present and "2" when the
        // Play Store is present, so both give "12" and neither gives "". It is appended directly
        // to the reason, for example "INVALID_INSTALLER2".
        String installerCodes = "";
        if(isPackageInstalled("com.google.market"))
        {
            installerCodes = installerCodes + "1";
        }
        if(isPackageInstalled("com.android.vending"))
        {
            installerCodes = installerCodes + "2";
        }

        try
        {
            // Create the email Intent
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that can send email.
            emailIntent.setType("message/rfc822");

            String recipientEmail = "support@photoapp.example";

            String subject = "Mug Life failed to start up - " + errorMessage + installerCodes;

            // getInstallerPackageName returns null for sideloaded installs, and the concatenation
            // then writes the text "null" into the body.
            String bodyMessage = "<add message here>\n\n\n" + "error source: " + this.getPackageManager().getInstallerPackageName(this.getPackageName());

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, bodyMessage);

            if(!recipientEmail.isEmpty())
            {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipientEmail});
            }

            // And start the activity
            // A missing email handler shows a toast instead of failing silently; other errors
            // reach the outer catch and are only logged.
            try
            {
                this.startActivity(Intent.createChooser(emailIntent, "Email Mug Life Support:"));
            }
            catch (ActivityNotFoundException e)
            {
                Toast.makeText(getBaseContext(), "Couldn't Find Email Client", Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.i("Mug Life", "Failed to share via email: " + e);
        }
    }


    private void ValidateInstall()
    {
        // The chained calls configure the checker, and start() then runs the checks and reports
        // through exactly one of the two callback methods.
        pc = new PiracyChecker(this);

        pc.enableInstallerId(InstallerID.GOOGLE_PLAY)
                .enableDebugCheck()
                .enableEmulatorCheck(false)
                .callback(new PiracyCheckerCallback()
                {
                    @Override
                    public void allow()
                    {
                        //We don't want to do anything with this info
                    }

                    @Override
                    public void doNotAllow(PiracyCheckerError error, PirateApp app)
                    {
                        // Debuggable, emulator and unknown errors are ignored; any other failure
                        // shows a dialog and closes the app

                        String reasonForFailure = "None";
                        // reasonForFailure goes to QuitButtonListener and ends up in the support
                        // email subject; any error not matched below keeps "None" but still shows
                        // the dialog.
                        if (error == PiracyCheckerError.NOT_SIGNED_WITH_PROVIDED_KEY)
                        {
                            reasonForFailure = "Not Signed";
                        }
                        else if (error == PiracyCheckerError.USING_DEBUG_APP)
                        {
                            return;
                        }
                        else if (error == PiracyCheckerError.INVALID_INSTALLER_ID)
                        {
                            reasonForFailure = "INVALID_INSTALLER";
                        }
                        else if (error == PiracyCheckerError.USING_APP_IN_EMULATOR)
                        {
                            return;
                        }
                        else if (error == PiracyCheckerError.UNKNOWN)
                        {
                            return;
                        }
                        else if (error == PiracyCheckerError.UNAUTHORIZED)
                        {
                            reasonForFailure = "UNAUTHORIZED";
                        }
                        else if (error == PiracyCheckerError.MARKET_URI_PREFIX)
                        {
                            reasonForFailure = "URI_PREFIX";
                        }
                        else if (error == PiracyCheckerError.MARKET_ID_NULL || error == null)
                        {
                            reasonForFailure = "MARKET_ID_NULL";
                        }



                        // The dialog is built on the activity itself, so it attaches to this
                        // activity's window.
                        AlertDialog.Builder builder = new AlertDialog.Builder(MLUnityPlayerActivity.this);

                        builder.setMessage("We couldn't verify your app license. Some apps have had issues when installed from places other than the Google Play Store so we can't risk proceeding incase you have an unauthorized copy. For more info, visit photoapp.example");

                        builder.setPositiveButton("Open Play Store", new OpenStoreButtonListener(MLUnityPlayerActivity.this));
                        builder.setNegativeButton("Quit", new QuitButtonListener(MLUnityPlayerActivity.this, reasonForFailure));

                        Dialog dialog = builder.create();
                        dialog.show();
                    }
                })
                .start();
    }

    /**
     * Checks whether a particular package name is installed on the device
     *
     * @param packageName  the package name
     */
    private final boolean isPackageInstalled(String packageName) {
        // Any exception counts as not installed, not only NameNotFoundException.
        try {
            getPackageManager().getPackageInfo(packageName,0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The install check starts before the superclass initialises the player, so pc is already set
     * for onDestroy once onCreate has run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ValidateInstall();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A null manager means this instance never started an update flow, so the result is only
        // logged. Any result other than RESULT_OK, such as RESULT_CANCELED when the user backs
        // out, shows its code in a toast.
        if (requestCode == 99919 && appUpdateManager != null)
        {
            if (resultCode != Activity.RESULT_OK)
            {
                Log.d("Mug Life", "Failed to update with code:" + resultCode);
                Toast.makeText(getBaseContext(),
                        "Couldn't finish update, code: " + resultCode, Toast.LENGTH_LONG).show();
            }
            else
            {
                Log.d("Mug Life", "Completed update successfully...");
                Toast.makeText(getBaseContext(), "Finishing Update", Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Log.d("Mug Life", "onActivityResult Request Code: " + requestCode);
        }

    }

    @Override
    protected void onDestroy() {
        // The checker is released before the superclass tears the activity down.
        pc.destroy();
        super.onDestroy();
    }

    /**
     * Handler for the dialog's negative button. It dismisses the dialog, starts the support email
     * chooser with the stored reason, and then finishes every activity in this task that shares
     * the app's affinity.
     */
    static final class QuitButtonListener implements DialogInterface.OnClickListener {
        final MLUnityPlayerActivity activity;
        final String reasonForFailure;

        QuitButtonListener(MLUnityPlayerActivity activity, String reasonForFailure) {
            this.activity = activity;
            this.reasonForFailure = reasonForFailure;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            this.activity.MailSupport(reasonForFailure);
            this.activity.finishAffinity();
        }
    }

    /**
     * Handler for the dialog's positive button. It sends the user to the store listing and then
     * closes the app in the same way as the quit button.
     */
    static final class OpenStoreButtonListener implements DialogInterface.OnClickListener {
        final MLUnityPlayerActivity activity;

        OpenStoreButtonListener(MLUnityPlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            this.activity.OpenMLStorePage();
            // Then close the entire app after taking them to the play store
            dialog.cancel();
            this.activity.finishAffinity();
        }
    }
}
