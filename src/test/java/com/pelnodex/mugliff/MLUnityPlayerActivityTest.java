/*
 * Tests the startup dialog the activity shows in this environment, and how it handles activity
 * results. The dialog's texts follow the device language. Its positive button starts a mail
 * chooser to support, its negative button opens the store listing, and either one finishes the
 * activity. onActivityResult shows a toast only for the update request code, and only once an
 * update manager is set.
 */
package com.pelnodex.mugliff;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MLUnityPlayerActivityTest {

    private MLUnityPlayerActivity launch() {
        // setup runs the lifecycle through resume, and by then the dialog is already showing.
        return Robolectric.buildActivity(MLUnityPlayerActivity.class).setup().get();
    }

    private static Button button(int which) {
        // Reads the most recently shown alert dialog; a fresh launch replaces it.
        return ShadowAlertDialog.getLatestAlertDialog().getButton(which);
    }

    private static void click(int which) {
        button(which).performClick();
        // Idling the main looper runs the work the click posted, so the intents and finish are in
        // place before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "de")
    public void refusedInstallAsksInTheDeviceLanguageThenMailsSupportOrOpensStoreAndCloses() {
        MLUnityPlayerActivity activity = launch();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Installs the store app's package in the shadow package manager for the rest of this
        // test.
        shadowOf(activity.getPackageManager()).installPackage(store);

        assertEquals("Installieren", button(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Support", button(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Mug Life wurde nicht richtig installiert."));

        click(DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail travels in the chooser's EXTRA_INTENT, and its subject ends with a code the
        // test fixes as 12.
        assertEquals("Mug Life failed to start up - 12", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(activity.isFinishing());

        // A second launch gives a new dialog, since the first activity is finishing.
        activity = launch();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("market://details?id=com.pelnodex.pelnodex", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherLanguagesGetEnglish() {
        launch();
        // With no language qualifier, the English texts are used.
        assertEquals("Reinstall", button(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void updateResultShowsToastOnlyForTheUpdateRequest() {
        MLUnityPlayerActivity activity = launch();
        activity.onActivityResult(99919, Activity.RESULT_OK, null);
        // No update manager is set yet, so even the update request code shows nothing.
        assertNull(ShadowToast.getLatestToast());

        activity.appUpdateManager = new FakeAppUpdateManager(activity);
        activity.onActivityResult(99919, Activity.RESULT_OK, null);
        assertEquals("Finishing Update", ShadowToast.getTextOfLatestToast());
        // Any result other than RESULT_OK is reported together with its code.
        activity.onActivityResult(99919, 1, null);
        assertEquals("Couldn't finish update, code: 1", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A different request code shows nothing even with a manager set; the toasts were reset so
        // that an earlier toast cannot satisfy the check.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertNull(ShadowToast.getLatestToast());
    }
}
