package com.pelnodex.pelnodex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MLUnityPlayerActivityTest {

    private MLUnityPlayerActivity launch() {
        return Robolectric.buildActivity(MLUnityPlayerActivity.class).setup().get();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refusedInstallShowsDialogWhoseButtonsOpenStoreOrMailSupportAndClose() {
        MLUnityPlayerActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("We couldn't verify your app license."));

        click(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.pelnodex.pelnodex", store.getDataString());
        assertTrue(activity.isFinishing());

        activity = launch();
        click(DialogInterface.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Mug Life failed to start up - INVALID_INSTALLER", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(activity.isFinishing());
    }
}
