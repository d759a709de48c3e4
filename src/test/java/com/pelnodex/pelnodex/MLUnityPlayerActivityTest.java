/*
 * Robolectric tests of how MLUnityPlayerActivity behaves at start-up and on update results. A
 * plain launch shows a licence-refusal dialog: its positive button opens the Play Store page, its
 * negative button opens a support mail, and both finish the activity. A debuggable app installed
 * from the store starts without a dialog. onActivityResult shows a toast only for request code
 * 99919, and only once a manager is assigned. MLAndroidUtils.DoImmediateUpdate starts the
 * immediate flow on the activity's manager.
 */
package com.pelnodex.pelnodex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MLUnityPlayerActivityTest {

    /**
     * setup() runs create, start and resume, so any start-up check and the dialog it shows are
     * done before get() returns.
     */
    private MLUnityPlayerActivity launch() {
        return Robolectric.buildActivity(MLUnityPlayerActivity.class).setup().get();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs the tasks the click posted to the main looper, so the started activity and
        // the finish are visible to the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refusedInstallShowsDialogWhoseButtonsOpenStoreOrMailSupportAndClose() {
        MLUnityPlayerActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Only the prefix is compared, so wording after the first sentence can change without
        // failing the test.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("We couldn't verify your app license."));

        click(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.pelnodex.pelnodex", store.getDataString());
        assertTrue(activity.isFinishing());

        // A fresh activity is needed because the first one is finishing; the latest dialog now
        // belongs to the new launch.
        activity = launch();
        click(DialogInterface.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The mail intent is wrapped in a chooser, so the test reads it back from EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Mug Life failed to start up - INVALID_INSTALLER", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void debuggableStoreInstallIsIgnored() {
        Context app = RuntimeEnvironment.getApplication();
        // With the Play Store package as installer the installer check passes. The debuggable flag
        // is then the only thing left to fail, and the missing dialog shows that such a failure
        // opens none.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateResultShowsToastOnlyForTheUpdateRequest() {
        MLUnityPlayerActivity activity = launch();
        // Right after launch, a result for 99919 makes no toast; the toasts below come only after
        // a manager is assigned.
        activity.onActivityResult(99919, Activity.RESULT_OK, null);
        assertNull(ShadowToast.getLatestToast());

        activity.appUpdateManager = new FakeAppUpdateManager(activity);
        activity.onActivityResult(99919, Activity.RESULT_OK, null);
        assertEquals("Finishing Update", ShadowToast.getTextOfLatestToast());
        activity.onActivityResult(99919, Activity.RESULT_CANCELED, null);
        // 0 is the value of RESULT_CANCELED, which is passed back as the code.
        assertEquals("Couldn't finish update, code: 0", ShadowToast.getTextOfLatestToast());

        // Resetting clears the earlier toasts, so the null check sees only what request code 1
        // produced.
        ShadowToast.reset();
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void immediateUpdateStartsTheImmediateFlow() {
        MLUnityPlayerActivity activity = launch();
        FakeAppUpdateManager store = new FakeAppUpdateManager(activity);
        // Passing 2 as the available version code makes the fake report that an update can be
        // installed.
        store.setUpdateAvailable(2);
        activity.appUpdateManager = store;

        MLAndroidUtils.DoImmediateUpdate(activity);
        // The update task's listeners run on the main looper, so it is idled before the flow state
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(store, activity.appUpdateManager);
        assertTrue(store.isImmediateFlowVisible());
        // Only the immediate flow may be showing; a visible confirmation dialog would mean the
        // flexible flow was started instead.
        assertFalse(store.isConfirmationDialogVisible());
    }
}
