/*
 * Runs a Google Play installer and debug-build check when the activity is created. If the check
 * fails, it shows a localized dialog that either opens the app's store listing or starts a support
 * email, and then closes every activity in the task. The checker instance is kept in a field so
 * that onDestroy can release it. Results from in-app update flows are reported through a log line
 * and a toast, but only once the update manager has been set.
 */
package com.pelnodex.mugliff;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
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

import java.util.Locale;

public class MLUnityPlayerActivity extends MessagingUnityPlayerActivity {
  /**
   * Created in ValidateInstall during onCreate and destroyed in onDestroy, so it is non-null from
   * creation until the activity is torn down.
   */
  private PiracyChecker pc;
  /**
   * Public and never assigned in this class; onActivityResult only reports update results while it
   * is non-null.
   */
  public AppUpdateManager appUpdateManager;
  
  //sends an email in the event that the player could not start up the app
  private void MailSupport(String errorCode) {
    // Records which store packages exist on the device: empty for neither, "1" or "2" for one of
    // them, and "12" for both. The string is appended right after the error code in the subject,
    // so error code "1" with both packages present gives a subject ending in "- 112".
    String installerCodes = "";
    if(isPackageInstalled("com.google.market"))
    {
      installerCodes += "1";
    }
    if(isPackageInstalled("com.android.vending"))
    {
      installerCodes += "2";
    }
    try {
      String subject = "Mug Life failed to start up - " + errorCode + installerCodes;
      // The installer package name from the package manager is appended so that support can see
      // what installed the app.
      String message = "<add message here>" + "\n\n\nerror source: "+this.getPackageManager().getInstallerPackageName(getPackageName());
      final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
      emailIntent.setType("message/rfc822");
      emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
      emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
      emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
      try {
        // A chooser lets the user pick the mail app; if no app handles the intent, a toast is
        // shown instead of the exception escaping.
        startActivity(Intent.createChooser(emailIntent, "Email Mug Life Support:"));
      } catch (android.content.ActivityNotFoundException ex) {
        Toast.makeText(getBaseContext(), "Couldn't Find Email Client", Toast.LENGTH_LONG).show();
      }
    } catch (Exception e) {
      // Any other failure while building the email is only logged, so the calling click handler
      // still goes on to finishAffinity.
      e.printStackTrace();
      Log.i("Mug Life", "Failed to share via email: " + e);
    }
  }
  
  //allows the user to navigate to the Mug Life store page
  private void OpenMLStorePage() {
    // The market scheme opens the Play Store app directly; the web listing in the catch block is
    // used when no app handles that scheme.
    final Uri marketUri = Uri.parse("market://details?id=" +  getPackageName());
    final Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

    // No-history keeps the store screen out of the back stack, and new-document with multiple-task
    // opens it in a task separate from this one, which the caller finishes right after.
    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    try {
      startActivity(marketIntent);
    } catch (ActivityNotFoundException e) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" +  getPackageName())));
    }
  }

  //validates that the user downloaded the application from Google Play, if not, it shows a user dialog on how to download from the play store
  private void ValidateInstall() {
    pc = new PiracyChecker(this);
    // Requires that Google Play installed the app and that it is not a debug build; start() runs
    // the checks and reports the outcome to this callback.
    pc.enableInstallerId(InstallerID.GOOGLE_PLAY).enableDebugCheck().enableEmulatorCheck(false).callback(new PiracyCheckerCallback() {
      @Override
      public void allow() {
      }
      @Override
      public void doNotAllow(PiracyCheckerError error, PirateApp app) {
        // Maps the failure to a short code for the support email subject; any error other than
        // these three keeps "-1".
        String ErrorCode = "-1";
        if(error == PiracyCheckerError.INVALID_INSTALLER_ID) {ErrorCode = "1";}
        if(error == PiracyCheckerError.USING_APP_IN_EMULATOR) {ErrorCode = "2";}
        if(error == PiracyCheckerError.USING_DEBUG_APP) {ErrorCode = "3";}

        AlertDialog.Builder builder = new AlertDialog.Builder(MLUnityPlayerActivity.this, android.R.style.Theme_DeviceDefault_Dialog_Alert);

        String message = "";
        String buttonOk = "";
        String buttonExit = "";
        Locale locale = Locale.US;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          locale = getBaseContext().getResources().getConfiguration().getLocales().get(0);
        } else {
          locale = getBaseContext().getResources().getConfiguration().locale;
        }

        // The dialog text is chosen by the default locale's language code, and any language not
        // listed here falls back to English.
        switch (Locale.getDefault().getLanguage()) {
          case "de": //German
            buttonOk = "Installieren";
            buttonExit = "Support";
            message = "Mug Life wurde nicht richtig installiert.\nVon Google Play neu installieren oder Support kontaktieren?";
            break;
          case "ru": //Russian
            buttonOk = "Переустановить";
            buttonExit = "поддержка";
            message = "Mug Life установил некорректно.\nПереустановить из Google Play или обратиться в службу поддержки?";
            break;
          case "fr": //French
            buttonOk = "Réinstaller";
            buttonExit = "Assistance";
            message = "Mug Life ne s'est pas installé correctement.\nRéinstaller depuis Google Play ou contacter l'assistance?";
            break;
          case "es": //Spanish
            buttonOk = "reinstalar";
            buttonExit = "apoyo";
            message = "Mug Life no se instaló correctamente.\n¿Volver a instalar desde Google Play o ponerse en contacto con el servicio de asistencia?";
            break;
          case "zh": //Chinese
            buttonOk = "重新安装";
            buttonExit = "帮助";
            message = "马克杯生活未正确安装。\n从Google Play重新安装还是联系支持人员？";
            break;
          case "ja": //Japanese
            buttonOk = "再インストール";
            buttonExit = "サポート";
            message = "マグライフが正しくインストールされませんでした。\nGoogle Playから再インストールするか、サポートに連絡しますか？";
            break;
          default: //English
            buttonOk = "Reinstall";
            buttonExit = "Support";
            message = "Mug Life did not install correctly.\nReinstall from Google Play or contact support?";
        }

        builder.setMessage(message);
        // Not cancelable, so the user must pick one of the two buttons, and both of them end the
        // app.
        builder.setCancelable(false);

        // Copied into a final local so that the click listener can capture it.
        final String errorCode = ErrorCode;
        
        //invokes the MailSupport dialog
        builder.setPositiveButton(
          buttonExit,
          new DialogInterface.OnClickListener() {
            // The positive button carries the support label: it opens the mail chooser, then
            // finishAffinity closes this activity along with every activity below it in the task.
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();

              MailSupport(errorCode);
              finishAffinity();
            }
          });

        //invokes the OpenMLStorePage dialog
        builder.setNegativeButton(
          buttonOk,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // The negative button carries the reinstall label; it opens the store listing before
              // closing the app the same way.
              OpenMLStorePage();

              dialog.cancel();
              finishAffinity();
            }
          });

        AlertDialog alert = builder.create();
        alert.show();
      }
    }).start();
  }
  
  //checks if a package is installed
  private final boolean isPackageInstalled(String packageName) {
    // getPackageInfo throws when the package is absent, so any exception here counts as not
    // installed.
    try {
      getPackageManager().getPackageInfo(packageName, 0);
      return true;
    } catch (Exception e) {
      return false;
    }
  }
  
  //used for processing Android events related to in app play store updates
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only request code 99919 is treated as an update result, and only once appUpdateManager has
    // been set; any other result is just logged.
    if (requestCode == 99919 && appUpdateManager != null) {
      if (resultCode != Activity.RESULT_OK) {
        Log.d("Mug Life", "Failed to update with code:" + resultCode);
        Toast.makeText(getBaseContext(),"Couldn't finish update, code: " + resultCode, Toast.LENGTH_LONG).show();
      } else {
        Log.d("Mug Life", "Completed update successfully...");
        Toast.makeText(getBaseContext(),"Finishing Update", Toast.LENGTH_LONG).show();
      }
    } else {
      Log.d("Mug Life", "onActivityResult Request Code: " + requestCode);
    }
  }

  //called when the app starts up
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The install check is started before the superclass setup runs.
    ValidateInstall();
    super.onCreate(savedInstanceState);
  }

  //called when the app closes
  @Override
  protected void onDestroy() {
    // pc was created in onCreate, so it is released here before the superclass teardown.
    pc.destroy();
    super.onDestroy();
  }

  //called when the app returns to execution
  @Override
  protected void onResume() {
    super.onResume();
  }
}
